package pellano;

import pellano.annotations.async;

import com.google.auto.service.AutoService;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Names;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("pellano.annotations.async")
@SupportedSourceVersion(SourceVersion.RELEASE_21)
@AutoService(Processor.class)
public class AsyncProcessor extends AbstractProcessor {

	private Trees trees;
	private TreeMaker treeMaker;
	private Names names;

	@Override
	public synchronized void init(ProcessingEnvironment processingEnv) {
		super.init(processingEnv);
		trees = Trees.instance(processingEnv);
		// Casting to the javac environment only works under javac. Its context supplies the
		// TreeMaker and Names that let this processor edit the source trees in place.
		Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
		treeMaker = TreeMaker.instance(context);
		names = Names.instance(context);
	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
		for (Element element : roundEnv.getElementsAnnotatedWith(async.class)) {
			// Note: we receive only Element of the annotation target of the annotation processor,
			// but we need something that represents the source element. Fortunately, that transition
			// is not difficult due to the JavacTrees.getTree(Element) call.
			TreePath path = trees.getPath(element);
			JCTree.JCCompilationUnit compilationUnit = (JCTree.JCCompilationUnit) path.getCompilationUnit(); // TreePath gives back CompilationUnitTree - but
			// in javac it's always the JCCompilationUnit instance
			addImportIfNeeded(compilationUnit);

			JCTree tree = (JCTree) trees.getTree(element);
			tree.accept(new TreeTranslator() {
				@Override
				public void visitMethodDef(JCTree.JCMethodDecl methodDecl) {
					// A method without a body, abstract or an annotation type's element, has nothing
					// to run and stays as it is.
					if (methodDecl.body == null) {
						result = methodDecl;
						return;
					}
					var originalStatements = methodDecl.body.getStatements();
					var originalReturnType = methodDecl.restype;

					// Compares the source text of the return type, so only a literal void return
					// type counts as void.
					boolean isVoid = originalReturnType.toString().equals("void");
					// A void method becomes CompletableFuture<java.lang.Void>, matching what
					// runAsync returns.
					var returnTypeParameter = isVoid ? createFQN("java", "lang", "Void") : originalReturnType;
					// A primitive is no type argument, so it becomes its boxed class, e.g. int becomes
					// java.lang.Integer.
					if (!isVoid && originalReturnType instanceof JCTree.JCPrimitiveTypeTree primitive) {
						var types = processingEnv.getTypeUtils();
						var boxed = types.boxedClass(types.getPrimitiveType(primitive.getPrimitiveTypeKind()));
						returnTypeParameter = createFQN("java", "lang", boxed.getSimpleName().toString());
					}

					// The original statements move unchanged into the lambda, so their return
					// statements now return from the lambda. They run in a try whose catch hands a
					// checked exception, which a lambda may not throw, to the future as its cause.
					var exception = names.fromString("e$");
					var catchBody = treeMaker.Throw(treeMaker.NewClass(null, List.nil(), createFQN("java", "util", "concurrent", "CompletionException"), List.of(treeMaker.Ident(exception)), null));
					var catcher = treeMaker.Catch(treeMaker.VarDef(treeMaker.Modifiers(0), exception, createFQN("java", "lang", "Exception"), null), treeMaker.Block(0, List.of(catchBody)));
					var lambdaBody = treeMaker.Block(0, List.of(treeMaker.Try(treeMaker.Block(0, originalStatements), List.of(catcher), null)));
					var lambda = treeMaker.Lambda(List.nil(), lambdaBody);

					var asyncTypeFQN = createFQN("java", "util", "concurrent", "CompletableFuture");
					// runAsync takes a Runnable for void bodies. supplyAsync takes a Supplier
					// whose result becomes the future's value.
					var asyncMethod = treeMaker.Select(asyncTypeFQN, isVoid ? names.fromString("runAsync") : names.fromString("supplyAsync"));
					var methodInvocation = treeMaker.Apply(List.nil(), asyncMethod, List.of(lambda));
					var returnStatement = treeMaker.Return(methodInvocation);
					methodDecl.body = treeMaker.Block(0, List.of(returnStatement));

					// For example, String load() becomes CompletableFuture<String> load() { return
					// CompletableFuture.supplyAsync(() -> {...}); }.
					methodDecl.restype = treeMaker.TypeApply(asyncTypeFQN, List.of(returnTypeParameter));
					// TreeTranslator puts result in place of the visited node.
					result = methodDecl;
				}
			});
		}

		// Returning true claims the annotation, so later processors are not asked to handle it.
		return true;
	}


	/**
	 * Adds the CompletableFuture import unless the compilation unit already has it.
	 */
	private void addImportIfNeeded(JCTree.JCCompilationUnit compilationUnit) {
		String fqn = "java.util.concurrent.CompletableFuture";
		for (JCTree def : compilationUnit.defs) {
			if (def.getKind() == Tree.Kind.IMPORT) {
				JCTree.JCImport anImport = (JCTree.JCImport) def;
				// Only an exact single-type import matches. A wildcard import of
				// java.util.concurrent still gets an explicit import added.
				if (anImport.getQualifiedIdentifier().toString().equals(fqn)) {
					// The import exists, so just return.
					return;
				}
			}
		}


		// Build the package expression (java.util.concurrent)
		JCTree.JCExpression packageExpression = createFQN("java", "util", "concurrent");

		// Add CompletableFuture to the package expression
		JCTree.JCFieldAccess qualifiedIdentifier = treeMaker.Select(packageExpression, names.fromString("CompletableFuture"));

		// Create the import statement
		JCTree.JCImport newImport = treeMaker.Import(qualifiedIdentifier, false);

		// Add the new import right after the package declaration, or first where there is none:
		// javac reads imports only from the head of the compilation unit
		var defs = compilationUnit.defs;
		compilationUnit.defs = compilationUnit.getPackage() == null ? defs.prepend(newImport) : defs.tail.prepend(newImport).prepend(defs.head);
	}

	/**
	 * Builds a dotted name as nested selects, e.g. ("java","lang","Void") becomes
	 * Select(Select(Ident java, lang), Void).
	 */
	private JCTree.JCExpression createFQN(String... parts) {
		if (parts.length == 0)
			return null;

		JCTree.JCExpression fqn = treeMaker.Ident(names.fromString(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			fqn = treeMaker.Select(fqn, names.fromString(parts[i]));
		}
		return fqn;
	}
}
