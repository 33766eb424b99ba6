package app.brarolor.android.inbox

/** Sort rows by `receivedAt` descending (most recent first). */
internal class RowByReceivedAtDescending : Comparator<PendingChatsViewModel.Row> {
    /**
     * Passing b before a reverses natural order, so newest rows come first.
     */
    override fun compare(
        a: PendingChatsViewModel.Row,
        b: PendingChatsViewModel.Row,
    ): Int = compareValues(b.receivedAt, a.receivedAt)
}
