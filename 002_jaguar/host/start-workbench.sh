#!/bin/bash
# Starts the Eclipse IDE workbench assembled by this module's `mvn package` (target/eclipse).
# Usage: start-workbench.sh [workspace [more eclipse args...]]
#   JAGUAR_BUNDLES      folder bundles to add, space separated, each optionally with its own
#                       start suffix (dir@4:start); default ../target/bundle when it exists
#   JAGUAR_PRODUCT      eclipse.product to run (a product defined by a plugin.xml)
#   JAGUAR_APPLICATION  eclipse.application, default org.eclipse.ui.ide.workbench when no product
# Starts Xvfb on a free display when DISPLAY is unset and stops it when the workbench exits;
# TERM or INT to this script closes the workbench.
set -euo pipefail

here=$(cd "$(dirname "$0")" && pwd)
eclipse=$here/target/eclipse
workspace=${1:-$here/target/workspace}
[ $# -gt 0 ] && shift

osgi=("$eclipse"/plugins/org.eclipse.osgi-*.jar)
[ -f "$osgi" ] || { echo "no $eclipse/plugins: run mvn -f $here/pom.xml package first" >&2; exit 1; }

if [ -z "${JAGUAR_BUNDLES+x}" ] && [ -d "$here/../target/bundle" ]; then
	JAGUAR_BUNDLES=$(cd "$here/../target/bundle" && pwd)
fi

bundles=()
for jar in "$eclipse"/plugins/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi-*) continue ;;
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

mkdir -p "$eclipse/configuration" "$workspace"
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}" | sed 's/,/,\\\n  /g')"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.clean=true"
	# lets the JVM end when the application fails to start (the framework's own main never shuts it down;
	# after a normal close its job threads keep the JVM up: a test harness ends it with System.exit)
	echo "osgi.framework.activeThreadType=daemon"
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
export NO_AT_BRIDGE=1

cd "$eclipse"
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dosgi.configuration.area="$eclipse/configuration" \
	-Dosgi.install.area="$eclipse" -jar "$osgi" -data "$workspace" -consoleLog "$@" &
java=$!
trap 'kill $java 2>/dev/null' INT TERM
# wait again when a signal only interrupted the wait; end with the workbench's exit code
until wait $java; status=$?; ! kill -0 $java 2>/dev/null; do :; done
exit $status
