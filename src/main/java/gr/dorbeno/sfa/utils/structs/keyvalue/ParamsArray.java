/*
 * Ordered list of named parameters with unique names, read back as positional value arrays in the
 * order the names were first added.
 */
package gr.dorbeno.sfa.utils.structs.keyvalue;

import java.util.ArrayList;

public class ParamsArray<K, V> {

    protected ArrayList<KeyValuePair<K, V>> mPairs;

    public ParamsArray()
    {
        mPairs = new ArrayList<>();
    }

    public Object[] toValuesArray() {
        Object[] values = new Object[mPairs.size()];
        for (int i=0; i < mPairs.size(); i++){
            values[i] = mPairs.get(i).value;
        }
        return values;
    }

    public String[] toStringValuesArray() {
        Object[] values =toValuesArray();
        String[] strs = new String[values.length];
        for (int i=0; i < values.length; i++){
            // A null value stays null rather than becoming the text "null".
            strs[i] = (values[i] != null ? values[i].toString() : null);
        }

        return strs;
    }

    /**
     * A name already present is ignored, so the first value stays; use set to change a value.
     */
    public void add(K parameter, V value){
        if (get(parameter) == null) {
            mPairs.add(new KeyValuePair<>(parameter, value));
        }
    }

    /**
     * Unlike add, set never inserts: a name that is not present throws.
     */
    public void set (K name, V newValue) throws Exception {
        KeyValuePair<K, V> pair = get(name);
        if (pair != null){
            pair.value = newValue;
        } else {
            throw new Exception("Parameter '" + name + "' was not defined");
        }
    }

    public boolean contains(K name){
        return get(name) != null;
    }

    /**
     * Linear search that compares names with equals and returns the first match, or null if none.
     */
    public KeyValuePair get (K name){
        for (KeyValuePair<K, V> pair : mPairs){
            if (pair.name.equals(name))
                return pair;
        }
        return null;
    }


}
