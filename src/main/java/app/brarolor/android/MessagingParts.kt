package app.brarolor.android

import app.brarolor.android.chats.ChatReceiptSender
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.chats.MessageRepository
import app.brarolor.android.chats.SendMessageInteractor
import app.brarolor.android.group.GroupRepository

/** What [startMessaging] builds for the screens. */
internal class MessagingParts(
    val groupRepository: GroupRepository,
    val messageRepository: MessageRepository,
    val sendMessageInteractor: SendMessageInteractor,
    val receiptSender: ChatReceiptSender,
    /** The stores under the repositories, which a device backup reads and a restore writes. */
    val groupStore: app.brarolor.android.group.RoomGroupStore,
    val messageStore: app.brarolor.android.chats.RoomMessageStore,
    /** The inbox transport, for the parts that send and receive beside the chat messages. */
    val transport: InboxTransport,
)
