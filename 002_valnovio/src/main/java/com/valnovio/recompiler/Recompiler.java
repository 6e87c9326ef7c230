package com.valnovio.recompiler;

import com.valnovio.mccustom.constants.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.gradle.api.Project;

public class Recompiler {
  public static void main(String[] args) throws IOException, InterruptedException {
    recompile();
  }

  /**
   * Builds the shaded jar with the Gradle wrapper in the current working directory. It then copies
   * the jar to client-patched-yarn.jar, which remapJarFromYarnToIntermediary reads.
   */
  public static void recompile() throws IOException, InterruptedException {
    // build the shaded minecraft jar
    String command = "./gradlew :minecraft:shadowJar";
    Process process = Runtime.getRuntime().exec(command);
    // Prints the exit code only; the copy below runs whatever that code is.
    System.out.println(process.waitFor());
    BufferedReader errorReader = process.errorReader();
    errorReader.lines().forEach(System.out::println);
    System.out.println(command);
    Files.copy(Constants.ROOT.resolve("minecraft/build/libs/minecraft-all.jar"), Constants.ROOT.resolve("minecraft/.install/client-patched-yarn.jar"), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Only copies; the shadow jar must already have been built.
   */
  public static void recompile(Project project) throws IOException, InterruptedException {
    Files.copy(Constants.ROOT.resolve("minecraft/build/libs/minecraft-all.jar"), Constants.ROOT.resolve("minecraft/.install/client-patched-yarn.jar"), StandardCopyOption.REPLACE_EXISTING);
  }
}
