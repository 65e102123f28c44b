/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.idcard.IdentityMsg, which the
 * wrappers (T2OReader, MultiReader) load by reflection from the package com.common.service; not
 * the vendor's code.
 */
package com.telpo.tps550.api.idcard;

/**
 * The service's own copy of the ID-card record. The wrappers copy it to and from
 * com.common.entity.IdentityMsg by calling the same-named getters and setters on each, so it has
 * exactly those; here it simply is that class under the service's name.
 */
public class IdentityMsg extends com.common.entity.IdentityMsg {
    private static final long serialVersionUID = 1L;

    public IdentityMsg() {
    }
}
