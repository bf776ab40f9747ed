-- Stands in for the login of Facebook chat (chat.facebook.com) as JabberAccount uses it: SASL
-- X-FACEBOOK-PLATFORM, which prosody lacks. The server challenges with a method and a nonce; the
-- client answers them with the access token its web login got. The token is taken when the web
-- replacement (stubs/servers/stubs/WebServer.java) has issued it, and the session belongs to the
-- user it was issued for. The web replacement lists its tokens in the file facebook_tokens
-- (default $PROSODY_RUN/facebook-tokens), one "<token> <user id>" a line. Auth provider of the
-- chat.facebook.com host: authentication = "facebook".

local new_sasl = require "util.sasl".new;
local register = require "util.sasl".registerMechanism;
local formdecode = require "util.http".formdecode;
local uuid = require "util.uuid".generate;

local tokens_file = module:get_option_string("facebook_tokens", (os.getenv("PROSODY_RUN") or ".") .. "/facebook-tokens");

-- the user a token was issued for, or with user given, whether that user has any token
local function lookup(token, user)
	local f = io.open(tokens_file);
	if not f then return nil; end
	for line in f:lines() do
		local t, u = line:match("^(%S+) (%S+)$");
		if t == token or (user and u == user) then
			f:close();
			return u;
		end
	end
	f:close();
end

register("X-FACEBOOK-PLATFORM", { "facebook_token" }, function(self, message)
	if not self.nonce then
		self.nonce = uuid():gsub("%-", "");
		return "challenge", "version=1&method=auth.xmpp_login&nonce=" .. self.nonce;
	end
	local answer = formdecode(message or "") or {};
	if answer.nonce ~= self.nonce or answer.method ~= "auth.xmpp_login" then
		return "failure", "malformed-request";
	end
	local user = self.profile.facebook_token(self, answer.access_token);
	if not user then
		return "failure", "not-authorized", "Invalid access token";
	end
	self.username = user;
	return "success";
end);

local provider = {};

function provider.test_password()
	return nil, "Facebook chat takes access tokens only";
end

function provider.get_password()
	return nil;
end

function provider.set_password()
	return nil, "Facebook chat takes access tokens only";
end

function provider.user_exists(username)
	return lookup(nil, username) ~= nil;
end

function provider.create_user()
	return nil, "Accounts are made on the web";
end

function provider.delete_user()
	return nil, "Accounts are made on the web";
end

function provider.users()
	return next, {};
end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		facebook_token = function(_, token)
			return token and lookup(token);
		end
	});
end

module:provides("auth", provider);
