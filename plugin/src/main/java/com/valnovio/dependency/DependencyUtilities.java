/*
 * Supplies reusable Resolver pieces: one downloads a URL into the dependency's path, one only
 * makes sure another dependency exists, and a builder chains resolvers so they run one after
 * another on the same dependency.
 */
package com.valnovio.dependency;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DependencyUtilities {
    public static Dependency.Resolver download(String url) {
        // The whole response body is held in memory and then written at the path, which creates or
        // replaces the file.
        return dependency -> Files.write(dependency.getPath(), readAllBytes(url));
    }

    /**
     * Reads the whole response into memory and closes its stream, and with it the connection.
     */
    public static byte[] readAllBytes(String url) throws IOException {
        try (InputStream inputStream = new URL(url).openStream()) {
            return inputStream.readAllBytes();
        }
    }
    /**
     * Writes nothing itself, so it is meant to be combined with another resolver through the
     * builder.
     */
    public static Dependency.Resolver dependsOn(Dependency dependency) {
        return d -> dependency.lazyResolve();
    }

    private static class ComplexResolver implements Dependency.Resolver {
        private final List<Dependency.Resolver> resolvers;

        private ComplexResolver(List<Dependency.Resolver> resolvers) {
            this.resolvers = resolvers;
        }

        @Override
        public void resolve(Dependency dependency) throws Throwable {
            for (Dependency.Resolver resolver : resolvers) {
                resolver.resolve(dependency);
            }
        }
    }

    public static ComplexResolverBuilder resolverBuilder() {
        return new ComplexResolverBuilder();
    }

    public static class ComplexResolverBuilder {
        private final List<Dependency.Resolver> resolvers = new ArrayList<>();
        private ComplexResolverBuilder() {

        }

        /**
         * Prepends, so the last addFirst runs first: addLast(a).addFirst(b).addFirst(c) runs c,
         * then b, then a.
         */
        public ComplexResolverBuilder addFirst(Dependency.Resolver resolver) {
            resolvers.add(0, resolver);
            return this;
        }

        public ComplexResolverBuilder addLast(Dependency.Resolver resolver) {
            resolvers.add(resolver);
            return this;
        }

        /**
         * Builds from a copy of the list, so later builder calls do not change a resolver already
         * built; List.copyOf rejects null resolvers.
         */
        public ComplexResolver build() {
            return new ComplexResolver(List.copyOf(resolvers));
        }
    }
}
