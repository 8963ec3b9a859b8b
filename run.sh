#!/usr/bin/env bash
# Starts the school organiser (Main.Midlet) in MicroEmulator 2.0.4, in a 240x320 window.
#   ./run.sh [more MicroEmulator options, e.g. --rms memory]
# Environment (all optional):
#   PHONE      this instance's phone number for SMS            (default 5550001)
#   HOME_DIR   this instance's user.home; RMS data is kept there (default ~/.school-organiser/$PHONE)
#   SMS_SPOOL  folder shared by the instances, one inbox per number (default <java.io.tmpdir>/sms-spool)
#   BT_PORT    port of the BlueCove emulator server; started here in the background when nothing
#              listens on it, and left running for the next instance  (default 8090)
#   JAVA_OPTS  more JVM options for the program
#   DISPLAY    X display; when unset an Xvfb is started (or the one this script started before is
#              reused) and left running
# A second instance that reaches the first: HOME_DIR=/tmp/phone2 PHONE=5550002 ./run.sh
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
PHONE=${PHONE:-5550001}
HOME_DIR=${HOME_DIR:-${HOME:-$ROOT}/.school-organiser/$PHONE}
BT_PORT=${BT_PORT:-8090}
JAR=$ROOT/target/organizer-1.0.jar
RUN=$ROOT/target/run
say() { echo "run.sh: $*" >&2; }
mvnq() { local out; out=$(mvn -q -B "$@" 2>&1) || { echo "$out" >&2; say "mvn $* failed"; exit 1; }; }

# 1. the program jar (classes + resources + stubs/)
if [ ! -f "$JAR" ] || [ -n "$(find src stubs pom.xml -newer "$JAR" -print -quit 2>/dev/null)" ]; then
    say "building $JAR"
    mvnq -DskipTests package
fi

# 2. runtime classpath: MicroEmulator first (it and BlueCove both hold javax.microedition.io.Connector),
#    then the program (its org.microemu.cldc.sms.Connection before microemu-jsr-120's), then the rest
mkdir -p "$RUN"
if [ ! -s "$RUN/deps.txt" ] || [ pom.xml -nt "$RUN/deps.txt" ]; then
    mvnq dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile="$RUN/deps.txt"
fi
dep() {
    local j
    j=$(tr ':' '\n' < "$RUN/deps.txt" | grep "/$1-[0-9][^/]*\.jar$" | head -1)
    [ -n "$j" ] || { say "no $1 jar in $RUN/deps.txt"; exit 1; }
    echo "$j"
}
ME=$(dep microemulator); BC=$(dep bluecove); BCE=$(dep bluecove-emu); WMA=$(dep microemu-jsr-120)
CP=$ME:$JAR:$BC:$BCE:$WMA

# 3. the BlueCove emulator server that the instances meet in (inquiry shortened to about 1 s)
EMU_PROPS=$RUN/bluecove-emu.properties
echo "deviceInquiryDuration=1" > "$EMU_PROPS"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$BT_PORT") 2>/dev/null; }
if ! listening; then
    setsid nohup java -Dbluecove.emulator.properties="$EMU_PROPS" -cp "$BC:$BCE" \
        com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" > "$RUN/emuserver.log" 2>&1 < /dev/null &
    pid=$!
    for _ in $(seq 50); do listening && break; sleep 0.2; done
    listening || { say "Bluetooth emulator server did not start, see $RUN/emuserver.log"; exit 1; }
    say "Bluetooth emulator server on port $BT_PORT, pid $pid (left running; stop it with: kill $pid)"
fi

# 4. an X display
if [ -z "${DISPLAY:-}" ]; then
    if ! command -v Xvfb > /dev/null; then
        if [ "$(id -u)" = 0 ] && command -v apt-get > /dev/null; then
            say "installing xvfb"
            DEBIAN_FRONTEND=noninteractive apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb > /dev/null
        else
            say "no DISPLAY and no Xvfb: install xvfb (Debian package) or set DISPLAY"; exit 1
        fi
    fi
    n=; pid=
    [ -f "$RUN/xvfb" ] && read -r n pid < "$RUN/xvfb" || true
    if [ -z "$pid" ] || ! kill -0 "$pid" 2> /dev/null || [ ! -e "/tmp/.X11-unix/X$n" ]; then
        n=99
        while [ -e "/tmp/.X11-unix/X$n" ] || [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
        setsid nohup Xvfb ":$n" -screen 0 1024x768x24 -nolisten tcp > "$RUN/xvfb.log" 2>&1 < /dev/null &
        pid=$!
        for _ in $(seq 50); do [ -e "/tmp/.X11-unix/X$n" ] && break; sleep 0.1; done
        kill -0 "$pid" 2> /dev/null || { say "Xvfb :$n did not start, see $RUN/xvfb.log"; exit 1; }
        echo "$n $pid" > "$RUN/xvfb"
    fi
    export DISPLAY=":$n"
    say "DISPLAY=:$n (Xvfb pid $pid, left running). Screenshot: DISPLAY=:$n import -window root shot.png"
fi

# 5. the program
mkdir -p "$HOME_DIR"
props=(-Dbluecove.stack=emulator
       -Dbluecove.emulator.class=com.intel.bluetooth.BluetoothEmulatorMtu
       -Dbluecove.emulator.properties="$EMU_PROPS"
       -Dbluecove.emu.rmiRegistryPort="$BT_PORT"
       -Duser.home="$HOME_DIR"
       -Dsms.number="$PHONE")
[ -n "${SMS_SPOOL:-}" ] && props+=(-Dsms.spool="$SMS_SPOOL")
say "phone $PHONE, home $HOME_DIR"
# shellcheck disable=SC2086
exec java "${props[@]}" ${JAVA_OPTS:-} -cp "$CP" org.microemu.app.Main \
    --logCallLocation false --resizableDevice 240 320 --quit "$@" Main.Midlet
