/** A record; the server strips its Record attribute, as an obfuscator does. */
public record a(int a, String b) {
}
