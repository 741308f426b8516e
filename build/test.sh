#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests; installs Debian's aapt, framework-res and unzip when missing.
# Extra arguments go to Maven (e.g. -Dtest=StartScreen to start the app).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
exec mvn -B --no-transfer-progress clean test "$@"
