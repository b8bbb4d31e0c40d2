#!/usr/bin/env bash
# Starts the program in the MicroEmulator window (without a display: xvfb-run -a ./start.sh).
# It builds the MIDlet when it is not built yet, then runs the emulator with the JSR-75 file
# system, BlueCove's emulated Bluetooth stack and the JSR-179 stand-in on its class path.
#   WHEREAMI_HOME      the emulator's home: record stores, and the JSR-75 file system root
#                      $WHEREAMI_HOME/.microemulator/filesystem (default: ./run)
#   WHEREAMI_POSITION  "lat,lon" the JSR-179 stand-in answers at start; empty: no GPS. It is
#                      kept in $WHEREAMI_HOME/position: edit that file to move the phone
#   WHEREAMI_CELL      "mcc/mnc/lac/cellid" of the phone's cell (e.g. 250/01/7700/10021); empty: none
#   WHEREAMI_SMTP_PORT port of the SMTP stand-in (default 2525)
#   WHEREAMI_GPS_TRACK "lat,lon;lat,lon;..." the Bluetooth GPS receiver stand-in sends, each point
#                      for 30 s; empty: no receiver
set -e
cd "$(dirname "$0")"
[ -f app/target/WhereAmI.jad ] || mvn -q package -DskipTests
home=${WHEREAMI_HOME:-$PWD/run}
position=${WHEREAMI_POSITION-55.7558,37.6173}
gps_track=${WHEREAMI_GPS_TRACK-55.7558,37.6173;55.7575,37.6201;55.7593,37.6232}
mkdir -p "$home/.microemulator/filesystem/c/photos"
# each stand-in starts with an empty log, so the port read below is the new one
rm -f "$home/web.log" "$home/smtp.log"
# the web stand-in: an HTTP proxy on a free loopback port, for every http:// request of the program
java -cp stubs/target/stubs-1.0.jar standin.WebProxy > "$home/web.log" 2>&1 &
web=$!
# (the port is read once its line is whole)
until grep -q "127.0.0.1:" "$home/web.log" 2>/dev/null && [ -z "$(tail -c1 "$home/web.log")" ]; do sleep 0.2; done
web_port=$(sed -n 's/.*127\.0\.0\.1:\([0-9]*\).*/\1/p' "$home/web.log" | head -1)
echo "web stand-in: 127.0.0.1:$web_port"
# the mail stand-in: an SMTP server for "Сообщение"; each message it takes is written to
# $home/mail/NNN.eml (as received) and NNN.txt (decoded)
smtp_port=${WHEREAMI_SMTP_PORT:-2525}
java -cp stubs/target/stubs-1.0.jar standin.SmtpServer "$smtp_port" "$home/mail" > "$home/smtp.log" 2>&1 &
smtp=$!
trap 'kill $web $smtp 2>/dev/null' EXIT
until grep -q "127.0.0.1:" "$home/smtp.log" 2>/dev/null && [ -z "$(tail -c1 "$home/smtp.log")" ]; do
	kill -0 $smtp 2>/dev/null || { cat "$home/smtp.log"; exit 1; }
	sleep 0.2
done
echo "SMTP stand-in: 127.0.0.1:$smtp_port (type it in \"SMTP Хост\"), messages in $home/mail"
props=(-Duser.home="$home" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$web_port" -Dfileconn.dir.photos=file:///c/photos/
	-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true)
# the GPS position is kept in a file: edit it ("lat,lon") to move the phone while it runs
if [ -n "$position" ]; then
	echo "$position" > "$home/position"
	props+=(-Dlocation.position="@$home/position")
fi
[ -n "$gps_track" ] && props+=(-Dgps.track="$gps_track")
if [ -n "${WHEREAMI_CELL:-}" ]; then
	IFS=/ read -r mcc mnc lac cid <<< "$WHEREAMI_CELL"
	props+=(-Dcom.sonyericsson.net.mcc="$mcc" -Dcom.sonyericsson.net.mnc="$mnc"
		-Dcom.sonyericsson.net.lac="$lac" -Dcom.sonyericsson.net.cellid="$cid")
fi
# the emulator's jar comes first: BlueCove's holds a javax.microedition.io.Connector of its own
lib=app/target/emulator
cp=$lib/microemulator-2.0.4.jar:$lib/microemu-jsr-75-2.0.4.jar:$lib/bluecove-2.1.0.jar:$lib/bluecove-emu-2.1.0.jar
# the Bluetooth GPS receiver stand-in starts in the emulator's JVM, then hands on to the emulator
java "${props[@]}" -cp "$cp:stubs/target/stubs-1.0.jar" standin.GpsReceiver \
	--impl org.microemu.cldc.file.FileSystem \
	--appclasspath app/target/WhereAmI.jar main --propertiesjad app/target/WhereAmI.jad
