#!/bin/bash
# Runs a command while the cash drawer stand-in (stubs/CashDrawerStub.java, compiled into
# target/test-classes) answers at 10.213.0.2 in its own network namespace, reached from this
# machine over a veth pair at 10.213.0.1; then removes both. Needs root.
cd "$(dirname "$0")/.."
ip netns del receipt-drawer 2>/dev/null
ip link del receipt-drawer0 2>/dev/null
rm -f target/drawer-offline
ip netns add receipt-drawer
ip link add receipt-drawer0 type veth peer name receipt-drawer1
ip link set receipt-drawer1 netns receipt-drawer
ip addr add 10.213.0.1/29 dev receipt-drawer0
ip link set receipt-drawer0 up
ip netns exec receipt-drawer ip addr add 10.213.0.2/29 dev receipt-drawer1
ip netns exec receipt-drawer ip link set receipt-drawer1 up
ip netns exec receipt-drawer ip link set lo up
ip netns exec receipt-drawer java -cp target/test-classes stubs.CashDrawerStub 10.213.0.2 target/drawer-offline &
drawer=$!
sleep 2
"$@"
status=$?
kill $drawer
ip link del receipt-drawer0
ip netns del receipt-drawer
exit $status
