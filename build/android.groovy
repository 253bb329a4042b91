// The Android build steps that Maven has no plugin for here, run by gmavenplus at generate-sources:
// 1. copies src/main/java to target/app-src, less the classes left out of the build (README);
// 2. resolves the closure of build/aars.txt through Maven's own resolver (AAR or jar, highest
//    version winning, AndroidX families kept on one version) and unpacks it onto the class path;
// 3. compiles the app's and the libraries' resources with Debian's aapt into R and a resource apk,
//    writes a thin R for each library package, and tells Robolectric where the apk is.
import java.util.zip.ZipFile
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.collection.DependencyGraphTransformer
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def aarDir = new File(target, 'aars')
def appPackage = 'com.pelbevel.retailedge'

// 1. Sources
def leftOut = ['fragement/RXTBadgeScannerFragment.kt', 'fragement/RXTBadgeScanFailureFragment.kt',
               'fragement/RXTBadgeScanFailureDelegate.kt', 'databinding/FragmentRxtBadgeScannerBinding.java',
               'databinding/FragmentRxtBadgeScanFailureBinding.java']
def srcRoot = new File(base, 'src/main/java')
def appSrc = new File(target, 'app-src')
appSrc.deleteDir()
srcRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = srcRoot.toPath().relativize(f.toPath()).toString()
    if (!leftOut.any { rel.endsWith(it) }) {
        def out = new File(appSrc, rel)
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}

// 2. Libraries
def unpackJar = { File jar, File dest ->
    new ZipFile(jar).withCloseable { zip ->
        zip.entries().each { e ->
            def n = e.name
            if (e.directory || n.endsWith('module-info.class') || n.startsWith('META-INF/versions/')
                    || n ==~ /META-INF\/[^\/]+\.(SF|RSA|DSA)/) return
            def out = new File(dest, n)
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(e) }
        }
    }
}

// aapt v1 (API 29) rejects parts of current AndroidX and Material resources: rewrite them
def rewriteRes = { File res ->
    def macros = [:]
    res.eachDir { dir ->
        def m = dir.name =~ /-v(\d+)/
        if ((m.find() && (m.group(1) as int) > 29) || dir.name.contains('-watch')) { dir.deleteDir(); return }
        if (dir.name.startsWith('values')) dir.eachFileMatch(~/.*\.xml/) { f ->
            (f.getText('UTF-8') =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { all, name, value -> macros[name] = value }
        }
    }
    res.eachDir { dir ->
        dir.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText('UTF-8')
            def o = t
            if (dir.name.startsWith('values')) {
                t = t.replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, '')
                t = t.replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
                t = t.replaceAll(/<id(\s+name=)/, '<item type="id"$1').replaceAll(/<\/id>/, '</item>')
                t = t.replaceAll(/<attr name="android:lStar"[^>]*\/>/, '')
                t = t.replaceAll(/(?s)<declare-styleable.*?<\/declare-styleable>/) { String block ->
                    def seen = [] as Set
                    block.replaceAll(/<attr\b([^>]*?)name="(android:[^"]+)"([^>]*?)(\/?)>/) { all, pre, name, rest, close ->
                        if (!seen.add(name)) return ''
                        "<attr${(pre + rest).replaceAll(/\s*format="[^"]*"/, '')} name=\"$name\"$close>"
                    }
                }
            } else {
                t = t.replaceAll(/\s+android:lStar="[^"]*"/, '')
            }
            while (t.contains('@macro/')) t = t.replaceAll(/@macro\/([\w.]+)/) { all, name -> macros[name] }
            if (dir.name.startsWith('layout')) t = t.replaceAll(/"@id\//, '"@+id/')
            if (t != o) f.setText(t, 'UTF-8')
        }
    }
}

def roots = new File(base, 'build/aars.txt').readLines().findAll { it.trim() && !it.startsWith('#') }
def stamp = new File(aarDir, 'stamp')
def stampText = roots.join('\n') + '\n' + new File(base, 'build/android.groovy').text.hashCode()
if (!stamp.exists() || stamp.text != stampText || !new File(classes, 'androidx').exists()) {
    aarDir.deleteDir()
    aarDir.mkdirs()
    def system = session.container.lookup(RepositorySystem)
    def repos = project.remoteProjectRepositories
    def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
    // Maven brings these itself (the pom; guava through Robolectric, whose newer guava it needs)
    def provided = { String ga ->
        ga.startsWith('org.jetbrains.kotlin:') || ga.startsWith('com.squareup.') || ga == 'com.google.guava:guava' ||
                ga ==~ /org\.jetbrains\.kotlinx:kotlinx-coroutines-(core|core-jvm|android)/
    }
    def families = ['androidx.lifecycle', 'androidx.collection', 'androidx.room', 'androidx.sqlite',
                    'androidx.work', 'androidx.activity', 'androidx.fragment', 'androidx.savedstate',
                    'androidx.arch.core', 'androidx.core']
    def resolveFile = { String ga, String v ->
        for (ext in ['aar', 'jar']) {
            try {
                def (g, a) = ga.split(':')
                return system.resolveArtifact(session.repositorySession,
                        new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
            } catch (Exception ignored) {
            }
        }
        null
    }
    def packages = [] as LinkedHashSet
    def mainLibraries = [] as Set
    def resDirs = []
    ['main': classes, 'test': testClasses].each { scope, dest ->
        def coords = roots.findAll { (scope == 'test') == it.startsWith('test ') }.collect { it - 'test ' }
        def rs = new DefaultRepositorySystemSession(session.repositorySession)
        rs.setDependencyGraphTransformer({ node, ctx -> node } as DependencyGraphTransformer)
        def exists = { String ga, String v ->
            try {
                def (g, a) = ga.split(':')
                system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
                true
            } catch (Exception ignored) {
                false
            }
        }
        def best = [:]
        def aligned = [] as LinkedHashSet
        while (true) {
            // Collect without conflict resolution, then keep the highest version of each library;
            // a family's libraries are pulled up to the family's highest version and collected again.
            def req = new CollectRequest()
            (coords + aligned).each { req.addDependency(new Dependency(new DefaultArtifact(it), 'compile')) }
            req.setRepositories(repos)
            def root
            try {
                root = system.collectDependencies(rs, req).root
            } catch (DependencyCollectionException e) {
                e.result.exceptions.each { log.warn("aars: $it") }
                root = e.result.root
            }
            best = [:]
            def seen = [] as Set
            def queue = [root]
            while (queue) {
                queue.remove(0).children.each { c ->
                    def a = c.artifact
                    def ga = "${a.groupId}:${a.artifactId}".toString()
                    if (newer(a.version, best[ga])) best[ga] = a.version
                    if (seen.add("$ga:${a.version}".toString())) queue << c
                }
            }
            def familyTop = [:]
            best.each { ga, v ->
                def g = ga.split(':')[0]
                if (g in families && newer(v, familyTop[g])) familyTop[g] = v
            }
            def more = best.findAll { ga, v ->
                def top = familyTop[ga.split(':')[0]]
                top && top != v && !aligned.contains("$ga:$top".toString()) && exists(ga, top)
            }.collect { ga, v -> "$ga:${familyTop[ga.split(':')[0]]}".toString() }
            if (!more) break
            aligned.addAll(more)
        }
        best.each { ga, v ->
            if (provided(ga) || (scope == 'test' && ga in mainLibraries)) return
            if (scope == 'main') mainLibraries << ga
            def file = resolveFile(ga, v)
            if (file == null) { log.info("aars: no aar or jar for $ga:$v"); return }
            log.info("aars: $scope ${file.name}")
            if (!file.name.endsWith('.aar')) { unpackJar(file, dest); return }
            def dir = new File(aarDir, ga.replace(':', '__'))
            new ZipFile(file).withCloseable { zip ->
                zip.entries().each { e ->
                    def n = e.name
                    if (e.directory) return
                    if (n == 'classes.jar' || n ==~ /libs\/[^\/]+\.jar/ || n.startsWith('res/') || n == 'AndroidManifest.xml') {
                        def out = new File(dir, n)
                        out.parentFile.mkdirs()
                        out.withOutputStream { it << zip.getInputStream(e) }
                    }
                }
            }
            dir.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.jar')) unpackJar(it, dest) }
            if (scope == 'main') {
                def manifest = new File(dir, 'AndroidManifest.xml')
                if (manifest.exists()) packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
                def res = new File(dir, 'res')
                if (res.exists() && res.list().length > 0) { rewriteRes(res); resDirs << res.path }
            }
        }
    }
    new File(aarDir, 'packages.txt').text = packages.join('\n')
    new File(aarDir, 'res-dirs.txt').text = resDirs.join('\n')
    stamp.text = stampText
}

// 3. Resources
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def apk = new File(target, 'resources.ap_')
def genR = new File(target, 'generated-sources/r')
def appR = new File(genR, appPackage.replace('.', '/') + '/R.java')
def inputs = [manifest, new File(base, 'build/android.groovy'), stamp]
[appRes, assets].each { d -> if (d.exists()) d.eachFileRecurse(groovy.io.FileType.FILES) { inputs << it } }
def aaptStamp = new File(target, 'aapt.stamp')
def state = inputs.collect { "${it.path} ${it.length()} ${it.lastModified()}" }.sort().join('\n')
if (!apk.exists() || !appR.exists() || !aaptStamp.exists() || aaptStamp.text != state) {
    genR.deleteDir()
    genR.mkdirs()
    def cmd = [project.properties['aapt'], 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', project.properties['framework.res'], '-F', apk.path, '-J', genR.path, '-S', appRes.path]
    new File(aarDir, 'res-dirs.txt').readLines().findAll { it }.each { cmd += ['-S', it] }
    if (assets.exists()) cmd += ['-A', assets.path]
    def process = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def output = process.inputStream.text
    if (process.waitFor() != 0) {
        apk.delete()
        throw new IllegalStateException("aapt failed:\n$output")
    }
    // Library classes read their own R: the app R's classes are opened so that a thin R per
    // library package can extend them (the JVM finds static fields through the superclass).
    def r = appR.text.replace('public static final class ', 'public static class ')
    if (r.contains('ColorStateListItem_lStar') && !r.contains('ColorStateListItem_android_lStar')) {
        r = r.replaceFirst(/public static class styleable \{/,
                'public static class styleable {\n        public static final int ColorStateListItem_android_lStar = R.styleable.ColorStateListItem_lStar;')
    }
    appR.text = r
    def inner = (r =~ /public static class (\w+) \{/).collect { it[1] }
    new File(aarDir, 'packages.txt').readLines().findAll { it && it != appPackage && it != 'androidx.recyclerview' }.unique().each { p ->
        def out = new File(genR, p.replace('.', '/') + '/R.java')
        out.parentFile.mkdirs()
        out.text = "package $p;\n\npublic final class R {\n" +
                inner.collect { "    public static final class $it extends ${appPackage}.R.$it {}\n" }.join('') + '}\n'
    }
    aaptStamp.text = state
}
def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n"
