// Run by gmavenplus at initialize. Resolves the libraries named in the deps.* properties (aar or jar,
// the highest requested version winning, managed versions forced), unpacks each aar, makes the R
// classes with Debian's aapt and tells Robolectric where the manifest and resources are.
import org.apache.maven.RepositoryUtils
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.util.version.GenericVersionScheme
import java.util.zip.ZipFile
import javax.tools.ToolProvider

def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = null
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def scheme = new GenericVersionScheme()
def managedDependencies = project.dependencyManagement.dependencies
def managed = managedDependencies.collectEntries { [it.groupId + ":" + it.artifactId, it.version] }
managedDependencies = managedDependencies.collect { RepositoryUtils.toDependency(it, repoSession.artifactTypeRegistry) }
def requested = [:], scopes = [:]
['compile', 'provided', 'test'].each { scope ->
    def roots = project.properties["deps.$scope"].trim().split(/\s+/).collect { new Dependency(new DefaultArtifact(it), 'compile') }
    def seen = [] as Set
    def visit
    visit = { node ->
        if (!seen.add(node)) return
        def ga = node.artifact.groupId + ":" + node.artifact.artifactId, version = node.artifact.version
        if (!requested[ga] || scheme.parseVersion(version) > scheme.parseVersion(requested[ga])) requested[ga] = version
        scopes.putIfAbsent(ga, scope)
        node.children.each(visit)
    }
    system.collectDependencies(repoSession, new CollectRequest(roots, managedDependencies, repos)).root.children.each(visit)
}

def resolve = { coords -> system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file }
def resDirs = [], packages = [] as Set
def artifacts = requested.findResults { ga, highest ->
    def version = managed[ga] ?: highest
    def packaging = (resolve("$ga:pom:$version").text =~ /<packaging>([^<]+)/).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return null
    def file = resolve("$ga:${packaging == 'aar' ? 'aar' : 'jar'}:$version")
    if (packaging == 'aar') {
        def dir = new File(target, "aar/${ga.replace(':', '_')}")
        new ZipFile(file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        def res = new File(dir, 'res')
        if (res.directory) {
            resDirs << res
            // aapt v1 knows neither the <id/> shorthand nor the API 31 lStar attribute.
            res.eachDirMatch(~/values.*/) { values ->
                values.eachFileMatch(~/.*\.xml/) { xml ->
                    xml.text = xml.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                        .readLines().findAll { !it.contains('android:lStar') }.join('\n')
                }
            }
        }
        file = new File(dir, 'classes.jar')
    }
    def artifact = RepositoryUtils.toArtifact(new DefaultArtifact("$ga:jar:$version").setFile(file).setProperties(constitutesBuildPath: "true"))
    artifact.scope = scopes[ga]
    artifact
}
project.resolvedArtifacts = artifacts as LinkedHashSet
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)

def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def gen = new File(target, 'gen'), classes = new File(project.build.outputDirectory)
gen.deleteDir()
gen.mkdirs()
classes.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
            '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen, '-F', "$target/res.ap_",
            '--extra-packages', packages.join(':')] + resDirs.collectMany { ['-S', it] }
def process = aapt*.toString().execute()
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException('aapt failed')
def sources = []
gen.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
if (ToolProvider.systemJavaCompiler.run(null, null, null, *(['-nowarn', '-d', classes.path] + sources)) != 0) {
    throw new IllegalStateException('R classes failed to compile')
}
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$target/res.ap_\nandroid_custom_package=com.nortatec.tutv\n"
