/*
 * Key function that ignores its argument and always returns null.
 */
package tv.zallador.ui.home

internal object ChannelGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
