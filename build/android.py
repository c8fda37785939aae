#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
copied into target/aars, remaps SmartRefreshLayout to AndroidX with jarjar, runs Debian's aapt over
the app's and the AARs' resources, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
JARJAR_RULES = """rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.content.ContextCompat androidx.core.content.ContextCompat
rule android.support.v4.view.ViewPager** androidx.viewpager.widget.ViewPager@1
rule android.support.v4.view.animation.* androidx.interpolator.view.animation.@1
rule android.support.v4.view.* androidx.core.view.@1
rule android.support.v4.widget.NestedScrollView** androidx.core.widget.NestedScrollView@1
rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
rule android.support.design.widget.AppBarLayout** com.google.android.material.appbar.AppBarLayout@1
rule android.support.design.widget.CoordinatorLayout** androidx.coordinatorlayout.widget.CoordinatorLayout@1
"""
# Packages whose R is committed in src/main/java: aapt's own is left out.
COMMITTED_R = ['com/tu/xing', 'androidx/cardview', 'androidx/lifecycle/ktx']


def unpack_classes(aar, name, out):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return
        jar = f'{T}/aar-jars/{name}.jar'
        with open(jar, 'wb') as f:
            f.write(z.read('classes.jar'))
    if name.startswith('io.github.scwang90.'):
        with open(f'{T}/aar-jars/rules.txt', 'w') as f:
            f.write(JARJAR_RULES)
        subprocess.run(['java', '-cp', os.pathsep.join(glob.glob(f'{T}/tools/*.jar')), 'org.pantsbuild.jarjar.Main',
                        'process', f'{T}/aar-jars/rules.txt', jar, jar + '.out'], check=True)
        jar += '.out'
    with zipfile.ZipFile(jar) as z:
        z.extractall(out, [n for n in z.namelist() if not n.startswith('META-INF/')])


def unpack_res(aar, name):
    """Returns (res folder or None, package of the AAR)."""
    dest = f'{T}/aar-res/{name}'
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        z.extractall(dest, res)
    if not res:
        return None, package
    for values in glob.glob(f'{dest}/res/values*/*.xml'):
        with open(values, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if fixed != text:
            with open(values, 'w', encoding='utf-8') as f:
                f.write(fixed)
    return f'{dest}/res', package


def main():
    for d in ('aar-jars', 'aar-res', 'generated-sources/r'):
        shutil.rmtree(f'{T}/{d}', ignore_errors=True)
        os.makedirs(f'{T}/{d}')
    os.makedirs(f'{T}/classes', exist_ok=True)
    os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        test_only = name.startswith('androidx.test.')
        unpack_classes(aar, name, f'{T}/test-classes' if test_only else f'{T}/classes')
        if test_only:
            continue
        res, package = unpack_res(aar, name)
        if res:
            res_dirs += ['-S', res]
        if package not in packages:
            packages.append(package)
    gen = f'{T}/generated-sources/r'
    subprocess.run(['aapt', 'package', '-f', '-m', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
                    *res_dirs, '--auto-add-overlay', '-I', FRAMEWORK, '-F', f'{T}/app.ap_', '-J', gen,
                    '--extra-packages', ':'.join(packages)], check=True)
    for package in COMMITTED_R:
        os.remove(f'{gen}/{package}/R.java')
    os.makedirs(f'{T}/assets', exist_ok=True)
    root = os.path.abspath('.')
    with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_resource_apk={root}/{T}/app.ap_\n'
                f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
                f'android_merged_assets={root}/{T}/assets\n'
                'android_custom_package=com.tu.xing\n')


if __name__ == '__main__':
    main()
