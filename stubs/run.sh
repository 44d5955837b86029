#!/usr/bin/env bash
# Stand-in for the Windows machine the program expects: lays out the run folder and starts a main
# class in it (LaunchBrowser unless another is named first).
#   the card:   a SoftHSM2 token, a blank AKIS card (SO PIN/PUK and PIN 12345) on first use,
#               under the names the code loads: links on LD_LIBRARY_PATH and, for P11Module,
#               links named C:\windows\system32\<dll> in the working folder, all to one executable
#               copy of the library, so that the process loads it once, as Windows loads one DLL
#   the reader: stubs/reader, registered by stubs/reader/java.security and made the default
#               TerminalFactory type; its card file holds the ATR (env ATR, an AKIS ATR by
#               default; ATR= starts with no card)
#   Windows:    ProgramFiles and ProgramFiles(x86) with the drivers' folders (DRIVER=absent leaves
#               them out), java.io.tmpdir in the run folder, stubs/bin's cmd.exe and cmd on PATH
#   the hosts:  stubs/hosts (timestamp server, driver downloads) on port STANDIN_PORT (8089 by
#               default), reached as the JVM's HTTP proxy, and its https tunnel on the next port,
#               the JVM's https proxy, with the trust store it writes
#   a display:  Xvfb when DISPLAY is unset
# Usage: stubs/run.sh [main class] [args...]   The run folder is RUN_DIR, target/run by default.
set -euo pipefail
project=$(cd "$(dirname "$0")/.." && pwd)
run=${RUN_DIR:-$project/target/run}
main=tr.com.lormelix.jxbrowser.LaunchBrowser
if [[ ${1:-} == *.* ]]; then main=$1; shift; fi
softhsm=/usr/lib/softhsm/libsofthsm2.so

if [[ -z ${DISPLAY:-} ]]; then
    exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$main" "$@"
fi

mkdir -p "$run"
(cd "$project" && mvn -q -B -ntp compile dependency:build-classpath -Dmdep.outputFile="$run/classpath")

mkdir -p "$run/lib" "$run/softhsm/tokens" "$run/tmp" "$run/Program Files" "$run/Program Files (x86)"
for driver in "$run/Program Files/AKIS\\AKiA" "$run/Program Files/A.E.T. Europe B.V"; do
    if [[ ${DRIVER:-installed} == absent ]]; then rm -rf "$driver"; else mkdir -p "$driver"; fi
done
cat > "$run/softhsm/softhsm2.conf" <<CONF
directories.tokendir = $run/softhsm/tokens
objectstore.backend = file
CONF
export SOFTHSM2_CONF=$run/softhsm/softhsm2.conf
if [[ -z $(ls -A "$run/softhsm/tokens") ]]; then
    softhsm2-util --init-token --free --label AKIS --so-pin 12345 --pin 12345 >/dev/null
fi
[[ -e $run/softhsm/libsofthsm2.so ]] || install -m 755 "$softhsm" "$run/softhsm/libsofthsm2.so"
for dll in akisp11.dll aetpkss1.dll etpkcs11.dll; do
    ln -sf "$run/softhsm/libsofthsm2.so" "$run/lib/$dll"
    ln -sf "$run/softhsm/libsofthsm2.so" "$run/C:\\windows\\system32\\$dll"
done

atr=${ATR-3B9F968131FE45806755454B41451252318073B3A180AA}
if [[ -n $atr ]]; then echo "$atr" > "$run/reader-card.txt"; else rm -f "$run/reader-card.txt"; fi

cd "$run"
classpath="$project/target/classes:$(cat "$run/classpath")"
port=${STANDIN_PORT:-8089}
java -cp "$classpath" hosts.HostsStandIn "$port" "$run/hosts-trust.p12" &
hosts=$!
trap 'kill $hosts' EXIT
until (exec 3<>"/dev/tcp/localhost/$((port + 1))") 2>/dev/null; do sleep 0.2; done

env LD_LIBRARY_PATH="$run/lib" PATH="$project/stubs/bin:$PATH" ProgramFiles="$run/Program Files" \
    "ProgramFiles(x86)=$run/Program Files (x86)" \
    java --add-modules jdk.crypto.cryptoki \
    --add-exports jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED \
    --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
    --add-exports java.xml.crypto/com.sun.org.apache.xml.internal.security.utils=ALL-UNNAMED \
    -Djava.security.properties="$project/stubs/reader/java.security" -Djavax.smartcardio.TerminalFactory.DefaultType=CardFile \
    -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -Dhttps.proxyHost=localhost -Dhttps.proxyPort="$((port + 1))" \
    -Djavax.net.ssl.trustStore="$run/hosts-trust.p12" -Djavax.net.ssl.trustStorePassword=changeit -Djava.io.tmpdir="$run/tmp" \
    -cp "$classpath" "$main" "$@"
