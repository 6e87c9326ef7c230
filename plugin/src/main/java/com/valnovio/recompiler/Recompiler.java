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
    // Standard output is discarded and the error output is read to its end before the wait, so the
    // build never blocks on a full pipe.
    Process process = new ProcessBuilder(command.split(" ")).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    BufferedReader errorReader = process.errorReader();
    errorReader.lines().forEach(System.out::println);
    int exitCode = process.waitFor();
    System.out.println(exitCode);
    System.out.println(command);
    // A failed build leaves no jar, or a stale one, so nothing is copied.
    if (exitCode != 0) {
      throw new IOException(command + " failed with exit code " + exitCode);
    }
    Files.copy(Constants.ROOT.resolve("minecraft/build/libs/minecraft-all.jar"), Constants.ROOT.resolve("minecraft/.install/client-patched-yarn.jar"), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Only copies; the shadow jar must already have been built.
   */
  public static void recompile(Project project) throws IOException, InterruptedException {
    Files.copy(Constants.ROOT.resolve("minecraft/build/libs/minecraft-all.jar"), Constants.ROOT.resolve("minecraft/.install/client-patched-yarn.jar"), StandardCopyOption.REPLACE_EXISTING);
  }
}
