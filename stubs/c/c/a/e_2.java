/*
 * Stand-in for the obfuscated permission library's result callback, which no registry serves:
 * the two members MainActivity overrides.
 */
package c.c.a;

import java.util.List;

public interface e_2 {
    /** The permissions were granted; all is true when every asked permission was. */
    void a(List<String> permissions, boolean all);

    /** Some permissions were denied; never is true when the user asked not to be asked again. */
    void b(List<String> permissions, boolean never);
}
