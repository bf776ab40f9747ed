#!/bin/bash
# Sets up and starts the servers of the Jabber family for the tests and the start: Debian's prosody
# (prosody.cfg.lua) and dnsmasq (dnsmasq.conf, needs root for port 53). Made once in run/: a
# self-signed certificate for every domain and host the accounts use, the trust store holding it
# (argument 1, default run/truststore.jks) and the test users alice and bob (password "secret") on
# every virtual host but vk.com, which has id1 and id2 (VK's page ids). A server that is already
# running is left alone, so it may be called again; with -r a running prosody is restarted, which
# empties its rosters.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
run=$dir/run
[ "$1" = -r ] && restart=1 && shift
store=${1:-$run/truststore.jks}
hosts="jabber.test ralnerel.ru gmail.com ya.ru livejournal.com vk.com"
mkdir -p "$run/data"
exec 9>"$run/lock"
flock 9

if [ ! -f "$run/server.crt" ]; then
	san=DNS:xmpp.jabber.test,DNS:webim.ralnerel.ru,DNS:talk.google.com,DNS:xmpp.yandex.ru,DNS:vkmessenger.com,DNS:chat.facebook.com
	for h in $hosts; do san=$san,DNS:$h; done
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=jabber.test -addext "subjectAltName=$san" \
		-keyout "$run/server.key" -out "$run/server.crt" 2>/dev/null
	keytool -delete -alias prosody -keystore "$store" -storepass changeit >/dev/null 2>&1 || true
fi
if ! grep -qa prosody "$store" 2>/dev/null; then
	keytool -importcert -noprompt -alias prosody -file "$run/server.crt" -keystore "$store" \
		-storetype JKS -storepass changeit >/dev/null 2>&1
fi
for h in $hosts; do
	mkdir -p "$run/data/${h//./%2e}/accounts"
	users="alice bob"
	[ $h = vk.com ] && users="id1 id2" # VK's chat users are the page ids of the web users
	for u in $users; do
		printf 'return {\n\t["password"] = "secret";\n};\n' > "$run/data/${h//./%2e}/accounts/$u.dat"
	done
done

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

if [ -n "$restart" ] && running "$run/prosody.pid"; then
	kill "$(cat "$run/prosody.pid")"
	while running "$run/prosody.pid"; do sleep 0.1; done
fi
if ! running "$run/prosody.pid"; then
	PROSODY_RUN=$run setsid prosody --config "$dir/prosody.cfg.lua" >>"$run/prosody.out" 2>&1 </dev/null 9>&- &
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
		sleep 0.1
	done
fi
if ! running "$run/dnsmasq.pid"; then
	dnsmasq --conf-file="$dir/dnsmasq.conf" --pid-file="$run/dnsmasq.pid" --log-facility="$run/dnsmasq.log" 9>&-
fi
