#!/bin/sh
# Lays into an example project folder ($1) what the missing Android SDK and React Native tooling would have made: the
# placeholder SDK (stubs/android-sdk.sh), R8's mapping.txt and React Native's bundle and source map, where they write them.
set -e
here=$(cd "$(dirname "$0")/.." && pwd)
sh "$here/stubs/android-sdk.sh" "$1/sdk"
cd "$1"
mkdir -p build/outputs/mapping/release build/generated/assets/react/release build/generated/sourcemaps/react/release
cp mapping.txt build/outputs/mapping/release/mapping.txt
cp rn/index.android.bundle build/generated/assets/react/release/
cp rn/index.android.bundle.map build/generated/sourcemaps/react/release/
