-- Configuration of Debian's prosody as the local XMPP server of the Jabber family (networks jabber,
-- qip, gtalk, yandex, livejournal, vkontakte, facebook) for the tests and the start. setup.sh starts it with
-- PROSODY_RUN set to its run directory (certificate, accounts, log); everything but the accounts is
-- kept in memory, so each start begins with empty rosters.

run_as_root = true
pidfile = ENV_PROSODY_RUN .. "/prosody.pid"
data_path = ENV_PROSODY_RUN .. "/data"
log = { info = ENV_PROSODY_RUN .. "/prosody.log" }

interfaces = { "127.0.0.1" }
plugin_paths = { ENV_PROSODY_RUN .. "/.." }
c2s_ports = { 5222 }
s2s_ports = { }

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "vcard"; "posix" }

authentication = "internal_plain"
default_storage = "memory"
storage = { accounts = "internal" }

-- a second client of a user that binds the same resource gets another one, so both stay on
conflict_resolve = "increment"

c2s_require_encryption = true
certificates = ENV_PROSODY_RUN
ssl = {
	certificate = ENV_PROSODY_RUN .. "/server.crt";
	key = ENV_PROSODY_RUN .. "/server.key";
}

-- Domains of the test logins: jabber.test is found by its SRV record (dnsmasq.conf); the others
-- are reached through the hosts the client has hard-coded for their networks.
VirtualHost "jabber.test"
VirtualHost "ralnerel.ru"
VirtualHost "gmail.com"
VirtualHost "ya.ru"
VirtualHost "livejournal.com"
VirtualHost "vk.com"

-- Facebook chat: X-FACEBOOK-PLATFORM logins by the token the web replacement issued (mod_auth_facebook.lua)
VirtualHost "chat.facebook.com"
	authentication = "facebook"
