/*
 * Text field definition with no attributes beyond those of TextItemDefinition.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions;

public class BarcodeItemDefinition extends TextItemDefinition {}
