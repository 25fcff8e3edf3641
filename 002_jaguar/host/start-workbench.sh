#!/bin/bash
# Starts the Eclipse IDE workbench assembled by this module's `mvn package` (target/eclipse).
# Usage: start-workbench.sh [workspace [more eclipse args...]]
#   JAGUAR_BUNDLES      folder bundles to add, space separated, each optionally with its own
#                       start suffix (dir@4:start); default the plug-in's folder (002_jaguar)
#   JAGUAR_PRODUCT      eclipse.product to run (a product defined by a plugin.xml)
#   JAGUAR_APPLICATION  eclipse.application, default org.eclipse.ui.ide.workbench when no product
# Starts Xvfb on a free display when DISPLAY is unset and stops it when the workbench exits;
# TERM or INT to this script closes the workbench.
# The stand-ins in <repo>/stubs/bin (built by the stubs module) take the place of the outside
# programs: nidrgen and dakreord through <install area>/dakreorder/, where the plug-in looks first,
# and dakota on PATH.
set -euo pipefail

here=$(cd "$(dirname "$0")" && pwd)
eclipse=$here/target/eclipse
workspace=${1:-$here/target/workspace}
[ $# -gt 0 ] && shift

osgi=("$eclipse"/plugins/org.eclipse.osgi-*.jar)
launcher=("$eclipse"/plugins/org.eclipse.equinox.launcher-*.jar)
[ -f "$osgi" ] && [ -f "$launcher" ] || { echo "no $eclipse/plugins: run mvn -f $here/pom.xml package first" >&2; exit 1; }

JAGUAR_BUNDLES=${JAGUAR_BUNDLES-$(cd "$here/.." && pwd)}
stubs=$(cd "$here/../../stubs/bin" && pwd)
mkdir -p "$eclipse/dakreorder"
ln -sfn "$stubs/nidrgen" "$eclipse/dakreorder/nidrgen"
ln -sfn "$stubs/dakreord" "$eclipse/dakreorder/dakreord"
export PATH=$stubs:$PATH

bundles=()
for jar in "$eclipse"/plugins/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
	org.eclipse.core.runtime-*) start=@start ;;
	*) start= ;;
	esac
	bundles+=("reference:file:$jar$start")
done
for b in ${JAGUAR_BUNDLES:-}; do
	dir=${b%%@*}
	bundles+=("reference:file:$(cd "$dir" && pwd)/${b#"$dir"}")
done

# a fresh configuration each start: the extension registry would otherwise keep its cache of the plugin.xml files
rm -rf "$eclipse/configuration"
mkdir -p "$eclipse/configuration" "$workspace"
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}" | sed 's/,/,\\\n  /g')"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.clean=true"
	if [ -n "${JAGUAR_PRODUCT:-}" ]; then echo "eclipse.product=$JAGUAR_PRODUCT"; fi
	if [ -n "${JAGUAR_APPLICATION:-}" ] || [ -z "${JAGUAR_PRODUCT:-}" ]; then
		echo "eclipse.application=${JAGUAR_APPLICATION:-org.eclipse.ui.ide.workbench}"
	fi
} > "$eclipse/configuration/config.ini"

if [ -z "${DISPLAY:-}" ]; then
	fdfile=$(mktemp)
	Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$fdfile" &
	xvfb=$!
	trap 'kill $xvfb 2>/dev/null; rm -f "$fdfile"' EXIT
	for _ in $(seq 100); do [ -s "$fdfile" ] && break; sleep 0.1; done
	[ -s "$fdfile" ] || { echo "Xvfb did not start" >&2; exit 1; }
	export DISPLAY=:$(cat "$fdfile")
	echo "Xvfb (pid $xvfb) on $DISPLAY" >&2
fi
export NO_AT_BRIDGE=1 GSETTINGS_BACKEND=memory

cd "$eclipse"
# the launcher ends the JVM with the application's exit code once the framework has stopped
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dosgi.configuration.area="$eclipse/configuration" \
	-Dosgi.install.area="$eclipse" -Dosgi.framework="file:$osgi" -jar "$launcher" \
	-data "$workspace" -consoleLog "$@" &
java=$!
trap 'kill $java 2>/dev/null' INT TERM
# wait again when a signal only interrupted the wait; end with the workbench's exit code
until wait $java; status=$?; ! kill -0 $java 2>/dev/null; do :; done
exit $status
