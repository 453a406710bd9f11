#!/usr/bin/env bash
# Starts the stub servers of stubs/ on 127.0.0.1, then the app from its launcher activity under
# Robolectric, both in a private network namespace where only loopback is up, and stops the
# servers when the app ends. The user's part comes as commands on standard input (README.md).
# Usage: ./start.sh [--mode rtp|stun|sp|tls] [--network data|wifi] [--sim CODE] [--password PW]
#                   [--caller answer|refuse|cancel|message] [--caller-after SECONDS]
set -euo pipefail
cd "$(dirname "$0")"
args=("$@")
mode=rtp network=data sim=41001 password=secret caller="" after=15
while [ $# -gt 0 ]; do
  case "$1" in
    --mode) mode=$2;; --network) network=$2;; --sim) sim=$2;; --password) password=$2;;
    --caller) caller=$2;; --caller-after) after=$2;;
    *) echo "unknown option $1" >&2; exit 2;;
  esac
  shift 2
done
if [ -z "${IN_NETNS:-}" ]; then
  [ -d target/test-classes/com/selsafen/host ] || mvn -q -B test-compile
  [ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  IN_NETNS=1 exec unshare -n "$0" "${args[@]}"
fi
ip link set lo up
run=target/run; rm -rf $run; mkdir -p $run
# media relay ports: TLS, TCP, UDP echo, UDP with port switching (two)
case $mode in
  rtp) mparam=001:nnrrsg:16 mediaport=7003;;
  stun) mparam=001:ccstxx:16 mediaport=7003;;
  sp) mparam=001:ccxxsp:16 mediaport=7004;;
  tls) mparam=001:nnarsg:16 mediaport=7001;;
  *) echo "unknown mode $mode" >&2; exit 2;;
esac
ptime='{"type":"F","mode":"1","values":"2","isstun":"false","TSInc":"1","TPCount":"5","TPtime":"2","wifi":"'$mparam'","data":"'$mparam'","udpPortCount":"50"}'
C="-i 127.0.0.1 -bind_local -ci 127.0.0.1"
pids="" caller_pid=""
# the caller's own children first (its wait loop or its sipp), then every server
# (each may find its process gone already: the trap goes on, and start.sh keeps the app's status)
trap '[ -z "$caller_pid" ] || pkill -TERM -P $caller_pid || true; kill -TERM $pids 2>/dev/null || true; wait 2>/dev/null' EXIT
java stubs/relay/MediaRelay.java target/relay.jks 7001 7002 7003 7004 7005 >$run/relay.out 2>$run/relay.err &
pids="$pids $!"
until grep -q "relay ready" $run/relay.out; do sleep 0.2; done
sipp -sf stubs/sipp/opcode.xml $C -p 5002 -mp 16010 -deadcall_wait 0 -key opcode 3101234 \
  -key out 127.0.0.1:5070 -key si 127.0.0.1:5070 -key bal http://127.0.0.1/balance \
  -key hd "Welcome to FillyTalk" -key ft "Calls over loopback" -key ptime "$ptime" \
  </dev/null >$run/opcode.out 2>&1 &
pids="$pids $!"
sipp -sf stubs/sipp/switch.xml $C -p 5070 -mp 16000 -deadcall_wait 0 -key password "$password" \
  -key mediaport $mediaport -trace_msg -message_file $run/switch.log </dev/null >$run/switch.out 2>&1 &
pids="$pids $!"
if [ -n "$caller" ]; then
  (
    # phones the contact address that the app's REGISTER gave the switch
    until contact=$(grep -m1 -o 'Contact: <sip:[^@>]*@127.0.0.1:[0-9]*' $run/switch.log 2>/dev/null); do sleep 0.5; done
    user=${contact#Contact: <sip:}; user=${user%@*}; port=${contact##*:}
    sleep "$after"
    case $caller in
      answer) scenario="caller.xml -d 4000";; refuse) scenario=caller_refused.xml;;
      cancel) scenario=caller_cancel.xml;; message) scenario=message.xml;;
    esac
    sipp 127.0.0.1:$port -sf stubs/sipp/$scenario -s "$user" -m 1 $C -p 5090 -mp 16020 \
      -key mediaport 7003 -default_behaviors all,-bye -recv_timeout 30000 \
      -trace_msg -message_file $run/caller.log </dev/null >$run/caller.out 2>&1
  ) &
  caller_pid=$!
  pids="$pids $!"
fi
java -Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStore=target/relay.jks \
  -Djavax.net.ssl.trustStorePassword=changeit -Dnetwork=$network -Dsim=$sim -Dopcode.server=127.0.0.1:5002 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.selsafen.host.Launcher
