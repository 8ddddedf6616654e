package ir.ellaro.car

// Takes the conversation back out of the archive.
internal class ArchiveConversation(private val library: ConversationLibrary, private val id: String) : () -> Unit {
    override fun invoke() {
        // Always passes false, unlike ToggleArchive, which flips the current state.
        library.setArchived(id, false)
    }
}
