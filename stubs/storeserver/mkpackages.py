#!/usr/bin/env python3
"""Remakes stubs/storeserver/packages/<package>.apk for every app of catalog.json and for the store itself:
a manifest-only package (package name, versionCode, versionName, minSdk, label, one launcher activity) linked
by aapt2. Run from the project root: python3 stubs/storeserver/mkpackages.py"""
import json, os, subprocess, tempfile
from xml.sax.saxutils import quoteattr
AAPT2 = "/usr/lib/android-sdk/build-tools/debian/aapt2"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
here = os.path.dirname(os.path.abspath(__file__))
cat = json.load(open(os.path.join(here, "catalog.json"), encoding="utf-8"))
out = os.path.join(here, "packages")
os.makedirs(out, exist_ok=True)
for a in cat["apps"] + [cat["store"]]:
    m = ('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package=%s '
         'android:versionCode="%d" android:versionName=%s>\n'
         ' <uses-sdk android:minSdkVersion="%d" android:targetSdkVersion="22"/>\n'
         ' <application android:label=%s android:hasCode="false">\n'
         '  <activity android:name=".MainActivity"><intent-filter>'
         '<action android:name="android.intent.action.MAIN"/><category android:name="android.intent.category.LAUNCHER"/>'
         '</intent-filter></activity>\n </application>\n</manifest>\n') % (
        quoteattr(a["pkg"]), a["vc"], quoteattr(a["vn"]), a["minSdk"], quoteattr(a["name"]))
    with tempfile.TemporaryDirectory() as d:
        mf = os.path.join(d, "AndroidManifest.xml")
        open(mf, "w", encoding="utf-8").write(m)
        subprocess.check_call([AAPT2, "link", "--manifest", mf, "-I", FRAMEWORK, "-o", os.path.join(out, a["pkg"] + ".apk")])
print("made", len(cat["apps"]) + 1, "packages in", out)
