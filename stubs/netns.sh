#!/usr/bin/env bash
# Runs a command inside a network namespace of its own: loopback plus one veth pair with both ends
# inside (veth-srv 10.77.0.1 and fd77::1 for the media server stand-in, veth-app 10.77.0.2 and
# fd77::2 for the program), multicast on, so mDNS never leaves the namespace and eth0 is never
# touched. Needs root.
#   bash stubs/netns.sh COMMAND...
#   bash stubs/netns.sh        (no command: the stand-in on 10.77.0.1:5005 and the program under
#                               Xvfb display :99; UDN, NAME, FIRMWARE, CAPACITY, STORAGE and
#                               APP_HOME may be set in the environment)
set -euo pipefail
ns="lumenfield-$$"
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip -n "$ns" link set lo up
ip -n "$ns" link add veth-srv type veth peer name veth-app
ip -n "$ns" addr add 10.77.0.1/24 dev veth-srv
ip -n "$ns" addr add 10.77.0.2/24 dev veth-app
ip -n "$ns" addr add fd77::1/64 dev veth-srv nodad
ip -n "$ns" addr add fd77::2/64 dev veth-app nodad
ip -n "$ns" link set veth-srv multicast on up
ip -n "$ns" link set veth-app multicast on up
ip -n "$ns" route add 224.0.0.0/4 dev veth-app
if [ $# -eq 0 ]; then
	set -- bash -c 'jar=$(ls target/syncapp-*.jar | grep -v original | head -1)
		java -cp "$jar" stubs/mediaserver/MediaServerStandIn.java --address 10.77.0.1 --port 5005 \
			--udn "${UDN:-7d3c1a52-0b6e-4c1e-9a57-3f1d2c4b5a60}" --name "${NAME:-Living Room}" --firmware "${FIRMWARE:-6.5}" \
			--capacity "${CAPACITY:-1000000000}" --storage "${STORAGE:-/tmp/lumenfield-standin}" &
		HOME="${APP_HOME:-$HOME}" xvfb-run -n 99 -s "-screen 0 1280x800x24 -ac" java -Duser.home="${APP_HOME:-$HOME}" -jar "$jar" debug
		kill %1'
fi
ip netns exec "$ns" "$@"
