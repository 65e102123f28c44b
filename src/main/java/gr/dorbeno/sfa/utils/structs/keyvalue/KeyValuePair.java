/*
 * Mutable name and value pair that only code in its own package can build or change.
 */
package gr.dorbeno.sfa.utils.structs.keyvalue;

public class KeyValuePair<K, V> {
    K name;
    V value;

    KeyValuePair(K name, V value){
        this.name = name;
        this.value = value;
    }
}
