package gr.dorbeno.sfa.utils.databindings;

/**
 * Turns a binding expression (a column, an "@" command, a setting or a formula) into its value.
 */
public interface DataResolver {
    String resolveData(String binding);
}
