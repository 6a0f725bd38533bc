#!/bin/sh
# Starts the Eclipse IDE workbench with the plug-in installed, on the current DISPLAY.
# Build first (mvn -DskipTests package). Usage: ./run-ide.sh [WORKSPACE]   (default: target/workspace)
cd "$(dirname "$0")" || exit 1
bundles=""
for b in target/eclipse/plugins/* target/com.ai.assistant.plugin-1.0.0.jar; do
  case "$b" in
    */org.eclipse.osgi-*) continue ;;  # the framework itself
    */org.apache.felix.scr-*) b="$b@1:start" ;;
    */org.eclipse.equinox.common-*|*/org.eclipse.equinox.event-*) b="$b@2:start" ;;
    */org.eclipse.core.runtime-*) b="$b@4:start" ;;
  esac
  bundles="$bundles,reference:file:$PWD/$b"
done
exec java -Xmx1g -Dosgi.bundles="${bundles#,}" -Dosgi.bundles.defaultStartLevel=4 \
  -Dosgi.configuration.area=target/eclipse/configuration -Dosgi.clean=true \
  -Declipse.application=org.eclipse.ui.ide.workbench -Declipse.consoleLog=true \
  -jar target/eclipse/plugins/org.eclipse.osgi-*.jar -data "${1:-target/workspace}"
