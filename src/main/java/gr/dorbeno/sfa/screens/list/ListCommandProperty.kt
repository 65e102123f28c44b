/*
 * Exposes one ListViewModel's listCommand as a bound mutable property reference, so generic
 * get/set calls read and write it.
 */
package gr.dorbeno.sfa.screens.list

import gr.dorbeno.sfa.commands.appcommands.ListCommand

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class ListCommandProperty(model: ListViewModel) : MutablePropertyReference0Impl(model, ListViewModel::class.java, "listCommand", "getListCommand()Lgr/dorbeno/sfa/commands/appcommands/ListCommand;", 0) {
    override fun get(): Any? {
        return (this.receiver as ListViewModel).listCommand
    }

    /**
     * A null value or one that is not a ListCommand makes this cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as ListViewModel).listCommand = value as ListCommand
    }
}
