#!/usr/bin/env bash
# Starts the stand-in server (stubs/SymbolStoreServer.java) on 127.0.0.1, then real Gradle 7.6.4 on example/ with the
# given tasks and embrace.baseUrl pointing at the server. What the server received is left in example/build/store.
# Usage: scripts/run-example.sh [gradle arguments...]   (default: the release variant's own plugin tasks)
set -euo pipefail
cd "$(dirname "$0")/.."
version=7.6.4
dist=target/gradle-$version
[ -d target/classes ] && [ -f target/plugin-classpath.txt ] || mvn -B -q -DskipTests test-compile
[ -d "$dist/lib" ] || python3 scripts/gradle-dist.py "$version" "$dist"
port=${PORT:-8123}
store=example/build/store
java stubs/SymbolStoreServer.java "$port" "$store" > target/stand-in-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null || true' EXIT
for _ in $(seq 300); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
# AGP's own tasks need an Android SDK: a placeholder SDK lets AGP configure, and their outputs are laid by hand.
sh scripts/lay-example-outputs.sh example
if [ $# -eq 0 ]; then
  set -- injectEmbraceResourcesRelease deobfuscationMappingUploadTaskRelease ndkUploadTaskRelease copyReleaseBundledJs
fi
cd example
java -cp "../$dist/lib/gradle-launcher-$version.jar" org.gradle.launcher.GradleMain --no-daemon --offline \
  -g ../target/gradle-home -Pembrace.baseUrl="http://127.0.0.1:$port" "$@"
