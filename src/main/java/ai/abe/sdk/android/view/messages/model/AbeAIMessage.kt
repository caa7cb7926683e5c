/*
 * Defines the chat message model as four variants of one sealed Parcelable type. Each variant
 * writes its fields to a Parcel in a fixed order, and its CREATOR companion reads them back in
 * that same order. Parcel stores no field names, so any change to a writeToParcel must be mirrored
 * in the matching createFromParcel, or later fields are read from the wrong slots. The typing and
 * quick-reply variants parcel only some of the base fields and set the rest in their constructors.
 */
package ai.abe.sdk.android.view.messages.model

import ai.abe.sdk.android.model.response.AbeAIQuickReply
import ai.abe.sdk.android.model.response.AbeAIResponseSourceType

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * Sealed class representing a message in a conversation.
 */
sealed class AbeAIMessage(open val conversationId: String, open val text: String, open val name: String, open val nameFontColor: Int) : Parcelable {
    /**
     * timeStamp defaults to 0 here, while the assistant variant defaults to the current clock
     * time.
     */
    data class AbeAIUserMessage(override val conversationId: String, override val text: String, override val name: String, override val nameFontColor : Int, val timeStamp: Long = 0) : AbeAIMessage(conversationId, text, name, nameFontColor) {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(conversationId)
            parcel.writeString(text)
            parcel.writeString(name)
            parcel.writeInt(nameFontColor)
            parcel.writeLong(timeStamp)
        }

        companion object CREATOR : Parcelable.Creator<AbeAIUserMessage> {
            override fun createFromParcel(parcel: Parcel): AbeAIUserMessage {
                // Arguments are evaluated left to right, which matches the write order above; each
                // !! throws NullPointerException if a string slot was written as null.
                return AbeAIUserMessage(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readLong())
            }

            override fun newArray(size: Int): Array<AbeAIUserMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * When timeStamp is omitted it takes the clock time at construction, so a message rebuilt
     * without passing it gets a new time rather than its original one.
     */
    data class AbeAIAssistantMessage(override val conversationId: String, override val text: String, override val name: String, override val nameFontColor : Int, val agentType: AbeAIResponseSourceType, val messageId: String?, val timeStamp: Long = System.currentTimeMillis(), val quickReplies: List<AbeAIQuickReply> = emptyList()) : AbeAIMessage(conversationId, text, name, nameFontColor) {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(conversationId)
            parcel.writeString(text)
            parcel.writeString(name)
            parcel.writeInt(nameFontColor)
            // The enum is stored by its constant name, and valueOf at the reading side throws
            // IllegalArgumentException if that name no longer exists, so renaming a constant
            // breaks parcels written before the rename.
            parcel.writeString(agentType.name)
            parcel.writeString(messageId)
            parcel.writeLong(timeStamp)
            // The count comes before the replies so the reader knows how many to read; for two
            // replies the parcel holds 2 followed by the fields of each reply in list order.
            parcel.writeInt(quickReplies.size)
            val quickReplyIterator = quickReplies.iterator()
            while (quickReplyIterator.hasNext()) {
                quickReplyIterator.next().writeToParcel(parcel, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<AbeAIAssistantMessage> {
            override fun createFromParcel(parcel: Parcel): AbeAIAssistantMessage {
                // Unlike the user variant, messageId is left nullable here, because null ids are
                // written and read back as null.
                val conversationId = parcel.readString()
                val text = parcel.readString()
                val name = parcel.readString()
                val fontColor = parcel.readInt()
                val agentType = AbeAIResponseSourceType.valueOf(parcel.readString()!!)
                val messageId = parcel.readString()
                val timeStamp = parcel.readLong()
                // The message is built before the replies are read, with the parceled timeStamp
                // passed explicitly so the clock-time default is not used; the replies are
                // attached afterwards through copy.
                val assistantMsg = AbeAIAssistantMessage(conversationId!!, text!!, name!!, fontColor, agentType, messageId, timeStamp)
                val quickReplySize = parcel.readInt()
                val quickReplies = ArrayList<AbeAIQuickReply>()
                quickReplies.ensureCapacity(quickReplySize)
                for(i in 0 until quickReplySize) {
                    // Looks up the Parcelable.Creator of AbeAIQuickReply; each call consumes
                    // exactly one reply in the order they were written.
                    val quickReply = parcelableCreator<AbeAIQuickReply>().createFromParcel(parcel)
                    quickReplies.add(quickReply)
                }
                return assistantMsg.copy(
                    quickReplies = quickReplies
                )
            }

            override fun newArray(size: Int): Array<AbeAIAssistantMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The font colour is fixed at 0 and is neither written nor read, so only the three strings
     * travel through the parcel.
     */
    data class AbeAITypingMessage(override val conversationId: String, override val text: String, override val name: String) :
        AbeAIMessage(conversationId, text, name, 0) {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(conversationId)
            parcel.writeString(text)
            parcel.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<AbeAITypingMessage> {
            override fun createFromParcel(parcel: Parcel): AbeAITypingMessage {
                return AbeAITypingMessage(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<AbeAITypingMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * text comes from the quick reply's payload, and name and font colour are fixed, so only
     * conversationId and the reply are parceled; text is rebuilt from the reply on read.
     */
    data class AbeAIQuickReplyMessage(override val conversationId: String, val quickReply: AbeAIQuickReply) :
        AbeAIMessage(conversationId, quickReply.payload.text, "", 0) {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(conversationId)
            // The reply is written inline with no length or type marker, so the reader must call
            // AbeAIQuickReply's creator directly after reading conversationId.
            quickReply.writeToParcel(parcel, flags)
        }

        companion object CREATOR : Parcelable.Creator<AbeAIQuickReplyMessage> {
            override fun createFromParcel(parcel: Parcel): AbeAIQuickReplyMessage {
                return AbeAIQuickReplyMessage(parcel.readString()!!, parcelableCreator<AbeAIQuickReply>().createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<AbeAIQuickReplyMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
