#!/bin/sh
# Stand-in for the Android SDK, which cannot be had here: lays placeholder packages into $1 (the example's sdk.dir) so
# AGP 7.0.4 can create its tasks for compileSdk 30 (platform android-30, build-tools 30.0.2). Nothing in them runs:
# the example skips every AGP task, and lays by hand the outputs the plugin reads.
set -e
P=$1/platforms/android-30; B=$1/build-tools/30.0.2
mkdir -p $P $B/lib $B/renderscript/include $B/renderscript/clang-include
cat > $P/package.xml <<'X'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><localPackage path="platforms;android-30" obsolete="false"><type-details xsi:type="ns5:platformDetailsType"><api-level>30</api-level><codename></codename><layoutlib api="15"/></type-details><revision><major>3</major></revision><display-name>Android SDK Platform 30</display-name></localPackage></ns2:repository>
X
printf 'Pkg.Desc=Android SDK Platform 30\nPkg.Revision=3\nAndroidVersion.ApiLevel=30\nPlatform.Version=11\nLayoutlib.Api=15\n' > $P/source.properties
printf 'ro.build.version.sdk=30\nro.build.version.release=11\n' > $P/build.prop
python3 -c "import zipfile,sys; zipfile.ZipFile(sys.argv[1],'w').close()" $P/android.jar
cat > $B/package.xml <<'X'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/repository/android/generic/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><localPackage path="build-tools;30.0.2" obsolete="false"><type-details xsi:type="ns3:genericDetailsType"/><revision><major>30</major><minor>0</minor><micro>2</micro></revision><display-name>Android SDK Build-Tools 30.0.2</display-name></localPackage></ns2:repository>
X
printf 'Pkg.Desc=Android SDK Build-Tools 30.0.2\nPkg.Revision=30.0.2\n' > $B/source.properties
cd $B && for f in aapt aapt2 aidl llvm-rs-cc dexdump bcc_compat arm-linux-androideabi-ld aarch64-linux-android-ld \
  i686-linux-android-ld x86_64-linux-android-ld mipsel-linux-android-ld lld zipalign split-select lib/dx.jar lib/d8.jar \
  lib/apksigner.jar core-lambda-stubs.jar lib/shrinkedAndroid.jar jack.jar jill.jar jack-jacoco-reporter.jar \
  jack-coverage-plugin.jar; do touch $f; done
