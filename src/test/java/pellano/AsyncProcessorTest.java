/*
 * Checks that @async methods come out returning a CompletableFuture of the body's boxed result
 * type, completing with the body's value or failing with its exception. Each test writes one
 * source, compiles it, loads the class through a fresh loader and joins the future from a new
 * instance.
 */
package pellano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Compiles small sources with the built classes on the class path and the processor path, so javac
 * finds AsyncProcessor through its service entry, then calls the rewritten methods.
 */
class AsyncProcessorTest {

	/**
	 * JUnit supplies a new directory per test, so T.java and its class files never clash between
	 * tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Compiles public class T, in the given package (none where it is empty), around the body and
	 * returns T's method of that name.
	 */
	private Method compile(String pkg, String body, String name) throws Exception {
		// An empty package gives no package line, and the class then loads as plain T.
		String head = pkg.isEmpty() ? "" : "package " + pkg + ";\n";
		Path source = Files.writeString(dir.resolve("T.java"), head + "import pellano.annotations.async;\nimport java.util.*;\npublic class T {\n" + body + "\n}\n");
		// javac returns 0 only on success, so a processor error fails here; both paths resolve
		// against the working directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-processorpath", "target/classes", "-d", dir.toString(), source.toString()));
		var loader = new URLClassLoader(new URL[] {dir.toUri().toURL()});
		// getMethods lists public methods only, and the first name match wins, so overloads are
		// not told apart.
		for (Method method : loader.loadClass(pkg.isEmpty() ? "T" : pkg + ".T").getMethods())
			if (method.getName().equals(name))
				return method;
		throw new NoSuchMethodException(name);
	}

	/**
	 * Calls the method on a new instance and joins the future it returns.
	 */
	private Object join(Method method, Object... args) throws Exception {
		// Needs a public no-argument constructor, which public class T gets by default.
		Object target = method.getDeclaringClass().getConstructor().newInstance();
		// join wraps an exception thrown by the body in CompletionException.
		return ((CompletableFuture<?>) method.invoke(target, args)).join();
	}

	@Test
	void valueMethodCompletesWithTheBodysValue() throws Exception {
		Method load = compile("demo", "@async public String load(String k) throws java.io.IOException { if (k.isEmpty()) throw new java.io.IOException(); return k + \"!\"; }\n"
				+ "interface Source { @async String load(String k); }", "load");
		assertEquals("java.util.concurrent.CompletableFuture<java.lang.String>", load.getGenericReturnType().getTypeName());
		assertEquals("k!", join(load, "k"));
		// An empty key makes the body throw IOException, which surfaces as the
		// CompletionException's cause; the abstract @async method in Source must also compile.
		assertInstanceOf(IOException.class, assertThrows(CompletionException.class, () -> join(load, "")).getCause());
	}

	@Test
	void primitiveBecomesItsBoxedClass() throws Exception {
		Method length = compile("demo", "@async public int length(String s) { return s.length(); }", "length");
		// int maps to Integer, and "abc" gives 3.
		assertEquals("java.util.concurrent.CompletableFuture<java.lang.Integer>", length.getGenericReturnType().getTypeName());
		assertEquals(3, join(length, "abc"));
	}

	@Test
	void voidMethodRunsItsBodyUpToAnEarlyReturn() throws Exception {
		// The first call returns early on the empty string, so only "s" is added.
		Method save = compile("demo", "public static List<String> saved = new ArrayList<>();\n"
				+ "@async public void save(String s) { if (s.isEmpty()) return; saved.add(s); }", "save");
		assertEquals("java.util.concurrent.CompletableFuture<java.lang.Void>", save.getGenericReturnType().getTypeName());
		join(save, "");
		join(save, "s");
		// get(null) reads the static field.
		assertEquals(List.of("s"), save.getDeclaringClass().getField("saved").get(null));
	}

	@Test
	void anonymousClassInTheBodyKeepsItsMethods() throws Exception {
		Method sorted = compile("demo", "@async public List<Integer> sorted() { List<Integer> l = new ArrayList<>(List.of(3, 1, 2));\n"
				+ "l.sort(new Comparator<Integer>() { public int compare(Integer a, Integer b) { return a - b; } }); return l; }", "sorted");
		// The anonymous Comparator still orders 3, 1, 2 as 1, 2, 3.
		assertEquals(List.of(1, 2, 3), join(sorted));
	}

	@ParameterizedTest
	@ValueSource(strings = {"demo", ""})
	void fileWithoutTheImportNamesCompletableFuture(String pkg) throws Exception {
		Method first = compile(pkg, "@async public String fetch(String k) { return k.toUpperCase(); }\n"
				+ "public CompletableFuture<String> first() { return fetch(\"k1\"); }", "first");
		assertEquals("K1", join(first));
	}
}
