// Stand-in for Gradle's launcher, which is not served here: builds a ProjectBuilder project on a
// workspace folder, evaluates its build.gradle and runs the named tasks in Gradle's order
// (dependsOn first, then the task's actions, then finalizedBy; tasks that do not depend on each
// other by path, as Gradle orders them, not as they were declared). Tasks that only a real Gradle
// executor can run are reported as skipped.
package com.valnovio.stubs;

import java.io.File;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.tasks.DefaultTaskDependency;
import org.gradle.testfixtures.ProjectBuilder;

public class GradleRunner {
	private static final Set<String> SKIPPED = Set.of("compileJava", "build", ":minecraft:shadowJar");
	private final Project project;
	private final Set<Task> done = new HashSet<>();

	private GradleRunner(Project project) {
		this.project = project;
	}

	/** The workspace's project, with its build.gradle evaluated. */
	public static Project load(File dir) {
		Project project = ProjectBuilder.builder().withProjectDir(dir.getAbsoluteFile()).build();
		project.apply(Map.of("from", new File(dir.getAbsoluteFile(), "build.gradle")));
		return project;
	}

	public static void run(Project project, String... tasks) {
		GradleRunner runner = new GradleRunner(project);
		for (String task : tasks) {
			runner.run(task);
		}
	}

	/** GradleRunner WORKSPACE TASK...; exits when done, since Gradle leaves threads running. */
	public static void main(String[] args) {
		int status = 0;
		try {
			run(load(new File(args[0])), java.util.Arrays.copyOfRange(args, 1, args.length));
			System.out.println("BUILD SUCCESSFUL");
		} catch (RuntimeException e) {
			e.printStackTrace();
			System.out.println("BUILD FAILED");
			status = 1;
		}
		System.exit(status);
	}

	private void run(Object task) {
		if (task instanceof String name && SKIPPED.contains(name)) {
			System.out.println("> Task " + name + " SKIPPED (needs a real Gradle executor)");
			return;
		}
		Task t = task instanceof Task given ? given : project.getTasks().getByPath(task.toString());
		if (SKIPPED.contains(t.getName())) {
			run(t.getName());
			return;
		}
		if (!done.add(t)) {
			return;
		}
		t.getDependsOn().stream().sorted(Comparator.comparing(Object::toString)).forEach(this::run);
		System.out.println("> Task " + t.getPath());
		for (Action<? super Task> action : t.getActions()) {
			action.execute(t);
		}
		((DefaultTaskDependency) t.getFinalizedBy()).getMutableValues().stream().sorted(Comparator.comparing(Object::toString)).forEach(this::run);
	}
}
