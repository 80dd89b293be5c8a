// Stand-in for the support library's ContextCompat under its obfuscated name (c): the same class as ContextCompat.
package android.support.v4.content;

public class c extends ContextCompat {
}
