#!/usr/bin/env bash
# Starts the Eclipse workbench materialized by the build (com.galroto.ccf.product) with the plug-in
# and the stand-in bundles. Build first (README). Extra arguments go to Eclipse, e.g. -data DIR.
set -euo pipefail
arch=$(uname -m); [ "$arch" = "arm64" ] && arch=aarch64
home="$(cd "$(dirname "$0")" && pwd)/com.galroto.ccf.product/target/products/com.galroto.ccf.product/linux/gtk/$arch"
launcher=$(ls "$home"/plugins/org.eclipse.equinox.launcher_*.jar 2>/dev/null | head -1)
[ -n "$launcher" ] || { echo "No product in $home: build it first (see README.md)" >&2; exit 1; }
export GALROTO_STUBS_DIR="${GALROTO_STUBS_DIR:-$HOME/.galroto-stubs}"
export PATH="$(cd "$(dirname "$0")" && pwd)/stubs/cscript:$PATH"  # the cscript stand-in
exec java -Dgalroto.stubs.dir="$GALROTO_STUBS_DIR" -jar "$launcher" -install "$home" "$@"
