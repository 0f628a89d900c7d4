/*
 * Calls two @async methods as futures: the String result is used as a future and joined after the
 * void log future is joined, so the log line prints first.
 */
package pellano.example;

import pellano.annotations.async;

public class Example {

	@async
	String greet(String name) {
		return "Hello, " + name;
	}

	@async
	void log(String line) {
		System.out.println("logged: " + line);
	}

	public static void main(String[] args) {
		Example example = new Example();
		CompletableFuture<String> greeting = example.greet("pellano");
		example.log("saved").join();
		System.out.println(greeting.join());
	}
}
