/*
 * Holds an entity label, an id and a name, all as strings.
 */
package gr.dorbeno.sfa.service.sync.upload

data class UploadEntityData(val entity: String, val id: String, val name: String) {
}
