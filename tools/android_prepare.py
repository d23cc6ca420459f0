#!/usr/bin/env python3
"""Does the Android part of the Maven build: unpacks the AARs onto the class path, runs Debian's aapt on the
app's and the AARs' resources (R.java and target/resources.ap_), writes each library package's R from its R.txt,
and writes the Robolectric test config. Run by exec-maven-plugin in generate-sources, from the project root."""
import os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def aars(name):
    path = os.path.join(T, name)
    text = open(path).read().strip() if os.path.exists(path) else ''
    return [p for p in text.split(os.pathsep) if p.endswith('.aar')]


def unpack(aar, classes):
    out = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        fix_values(os.path.join(out, 'res'))
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in filter(os.path.exists, jars):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [n for n in z.namelist() if not re.match(r'META-INF/.*\.(SF|RSA|DSA|MF)$', n)])
    return out


def fix_values(res):
    """Rewrites the two aapt2 forms that aapt v1 rejects."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        if not d.startswith('values'):
            continue
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            s = open(p, encoding='utf-8').read()
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'(<declare-styleable.*?</declare-styleable>)',
                       lambda m: re.sub(r'<attr[^>]*name="android:[^>]*>',
                                        lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(1)), s,
                       flags=re.S)
            open(p, 'w', encoding='utf-8').write(s)


def symbols(path):
    table = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            table[(parts[0], parts[1], parts[2])] = parts[3].strip()
    return table


def library_r(pkg, lib_txt, app):
    """Writes pkg.R with the app's ids for every symbol the library's R.txt names."""
    body = {}
    for (kind, typ, name) in symbols(lib_txt):
        value = app.get((kind, typ, name))
        if value is not None:
            body.setdefault(typ, []).append('public static %s %s = %s;' % (kind, name, value))
    src = 'package %s;\npublic final class R {\n' % pkg
    for typ, fields in body.items():
        src += '  public static final class %s {\n    %s\n  }\n' % (typ, '\n    '.join(fields))
    out = os.path.join(T, 'generated-sources', 'r', *pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'w').write(src + '}\n')


def main():
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    for d in (classes, test_classes, os.path.join(T, 'tmp'), os.path.join(T, 'generated-sources', 'r')):
        os.makedirs(d, exist_ok=True)
    libs = [unpack(a, classes) for a in aars('aar-main.txt')]
    for a in aars('aar-test.txt'):
        unpack(a, test_classes)
    assets = os.path.join(T, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    for src in ['src/main/assets'] + [os.path.join(l, 'assets') for l in libs]:
        if os.path.isdir(src):
            shutil.copytree(src, assets, dirs_exist_ok=True)
    os.makedirs(assets, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
    for l in libs:  # facebook's layouts need the old support library's res, which clash with AndroidX'; none is used
        if os.path.isdir(os.path.join(l, 'res')) and not re.search(r'/(facebook|support)-[^/]*$', l):
            cmd += ['-S', os.path.join(l, 'res')]
    cmd += ['-A', assets, '-J', os.path.join(T, 'generated-sources', 'r'), '-F', os.path.join(T, 'resources.ap_'),
            '--output-text-symbols', T]
    subprocess.run(cmd, check=True)
    app = symbols(os.path.join(T, 'R.txt'))
    for l in libs:
        txt, manifest = os.path.join(l, 'R.txt'), os.path.join(l, 'AndroidManifest.xml')
        if os.path.exists(txt) and os.path.getsize(txt) and os.path.exists(manifest):
            pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
            library_r(pkg, txt, app)
    config = os.path.join(test_classes, 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                            'android_custom_package=com.fenvetor.vpn.fast\n'
                            % (os.path.join(T, 'resources.ap_'), os.path.abspath('src/main/AndroidManifest.xml'),
                               assets))


main()
