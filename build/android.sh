#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs onto the classpath, make R and the
# resource APK with Debian's aapt, tell Robolectric where they are, and make the stand-in
# server's hosts file and TLS key. Run by Maven (exec) from the project's root; $1 = key password.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -f "$d.done" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    case $(basename "$d") in
      androidx.test*) dest=$t/test-classes ;;
      *) dest=$t/classes ;;
    esac
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
    touch "$d.done"
  fi
  case $(basename "$d") in androidx.test*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:com.wdullaer.materialdatetimepicker:com.braintreepayments.cardform
# the project keeps its own Manifest.java (permission names)
rm -f $t/generated-sources/r/com/alsarix/androidappusuariosono/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.alsarix.androidappusuariosono
P
# the fixed host names the app uses all resolve to this machine, where the stand-in server listens
# (STUB_IP: another loopback address, so that two builds can run their tests at once)
echo "${STUB_IP:-127.0.0.1} localhost api.example geo.example maps.googleapis.com android.googleapis.com" > $t/hosts
[ -f $t/stub.p12 ] || keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass "$1" \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:android.googleapis.com,dns:maps.googleapis.com,dns:api.example,dns:geo.example,dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
