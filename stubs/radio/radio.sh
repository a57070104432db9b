#!/usr/bin/env bash
# Stand-in radio station for the app: icecast2 on 127.0.0.1:8000 with two stations, /standards and
# /bebop, each fed looping silence by its own ezstream and given by a .pls playlist in the webroot.
# Usage: radio.sh start|stop. A station's song is set the way real stations set it:
#   curl -u admin:jazz 'http://localhost:8000/admin/metadata?mount=/standards&mode=updinfo&song=Moanin'
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=/tmp/jazz-radio
stations="standards:Standards bebop:Bebop"

stop() {
    for pid in "$run"/*.pid; do
        [ -f "$pid" ] || continue
        kill "$(cat "$pid")" 2>/dev/null || true
        rm -f "$pid"
    done
}

case "$1" in
    start) ;;
    stop) stop; exit 0 ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

missing=""
for tool in icecast2 ezstream lame curl; do
    command -v $tool >/dev/null || missing="$missing $tool"
done
if [ -n "$missing" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

stop
sleep 0.2
if curl -s -o /dev/null http://127.0.0.1:8000/; then
    echo "port 8000 is taken (the icecast2 service?): stop it, then start again" >&2
    exit 1
fi
mkdir -p "$run/log" "$run/web"
chown icecast2:icecast "$run/log"
[ -f "$run/silence.mp3" ] || head -c 1764000 /dev/zero | lame --quiet -r -s 44.1 -b 128 --cbr -t - "$run/silence.mp3" 2>/dev/null

nohup icecast2 -c "$here/icecast.xml" >/dev/null 2>&1 &
echo $! > "$run/icecast.pid"
for _ in $(seq 50); do curl -s -o /dev/null http://127.0.0.1:8000/ && break; sleep 0.1; done

for station in $stations; do
    mount=${station%%:*} name=${station#*:}
    sed "s/MOUNT/$mount/; s/NAME/$name/" "$here/ezstream.xml" > "$run/$mount.xml"
    chmod 600 "$run/$mount.xml"
    printf '[playlist]\nFile1=http://localhost:8000/%s\nTitle1=%s\nNumberOfEntries=1\nVersion=2\n' \
        "$mount" "$name" > "$run/web/$mount.pls"
    nohup ezstream -c "$run/$mount.xml" >"$run/$mount.log" 2>&1 &
    echo $! > "$run/$mount.pid"
done

for _ in $(seq 50); do
    mounts=$(curl -s -u admin:jazz http://127.0.0.1:8000/admin/listmounts)
    if [[ $mounts == *'"/standards"'* && $mounts == *'"/bebop"'* ]]; then
        sleep 1
        echo "radio ready: http://localhost:8000/standards.pls, http://localhost:8000/bebop.pls"
        exit 0
    fi
    sleep 0.1
done
echo "radio did not start; see $run/log/error.log and $run/*.log" >&2
exit 1
