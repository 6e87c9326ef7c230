package com.valnovio.mccustom;

import com.valnovio.decompiler.Decompiler;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader;
import com.valnovio.patch.BinaryPatch;
import com.valnovio.recompiler.Recompiler;
import com.valnovio.remapper.Remapper;

import java.io.IOException;

public class McCustom {

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println("Hi!");
        MinecraftDownloader.main(new String[0]);
        Decompiler.main(new String[0]);
        Recompiler.recompile();
        Remapper.remapJarFromYarnToIntermediary(MinecraftDownloader.VERSION, MinecraftDownloader.VERSION + "+build.1");
        Remapper.remapJarFromIntermediaryToOfficial(MinecraftDownloader.VERSION);
        BinaryPatch.createPatch(Constants.ROOT.resolve("minecraft/.install/client.jar"), Constants.ROOT.resolve("minecraft/.install/client-patched-official.jar"), Constants.ROOT.resolve(MinecraftDownloader.VERSION + ".binpatch"));
    }
}
