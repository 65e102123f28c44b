/*
 * Models each stage of cancelling a document as a sealed hierarchy that can be written to an
 * Android Parcel. Every stage carries fixed Greek text for display. The in-progress stages also
 * carry a percentage that rises 0, 10, 20, 40, 50, 70, 80, while NoConnection and the Finished
 * outcomes carry null progress. Each singleton stage writes a single marker int of 1, and its
 * creator hands back the same object, so no field data crosses the parcel. Failed is the only
 * stage with a payload: it writes its error string, which also becomes its description.
 */
package gr.dorbeno.sfa.service.documents.cancel

import android.os.Parcel
import android.os.Parcelable

/**
 * description is open so that Finished can redeclare it as its own constructor property. progress
 * is null wherever no percentage applies, so readers of this field must handle null.
 */
sealed class DocumentCancellationState(open val description: String, val progress: Int?) : Parcelable {

    /**
     * Sits outside the percentage sequence with null progress, so a progress display cannot place
     * it on the 0–80 scale.
     */
    object NoConnection :
        DocumentCancellationState(
            description = "Δεν υπάρχει ενεργή σύνδεση για τη συνέχιση της ακύρωσης του παραστατικού",
            progress = null
        ) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The written 1 is the whole parcel payload. createFromParcel only checks it against
            // zero to decide whether to return the singleton.
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<NoConnection> {
            override fun createFromParcel(source: Parcel): NoConnection? {
                // Any nonzero marker yields the shared instance, and 0 yields null. Because
                // writeToParcel always writes 1, a correctly paired write and read never gives
                // null.
                return if (source.readInt() != 0) {
                    NoConnection
                } else {
                    null
                }
            }

            // Array slots start as null, as Parcelable.Creator.newArray expects.
            override fun newArray(size: Int): Array<NoConnection?> = arrayOfNulls(size)
        }
    }

    /**
     * First tracked stage, at progress 0. The later stages step up through 10, 20, 40, 50, 70 and
     * 80 without ever reaching 100.
     */
    object Initializing : DocumentCancellationState(description = "Αρχικοποίηση ακύρωσης", progress = 0) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<Initializing> {
            override fun createFromParcel(source: Parcel): Initializing? {
                return if (source.readInt() != 0) {
                    Initializing
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<Initializing?> = arrayOfNulls(size)
        }
    }

    object ValidateDocument :
        DocumentCancellationState(description = "Έλεγχος δυνατότητας ακύρωσης", progress = 10) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidateDocument> {
            override fun createFromParcel(source: Parcel): ValidateDocument? {
                return if (source.readInt() != 0) {
                    ValidateDocument
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<ValidateDocument?> = arrayOfNulls(size)
        }
    }

    object BuildCancellingDocument :
        DocumentCancellationState(description = "Δημιουργία ακυρωτικού", progress = 20) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<BuildCancellingDocument> {
            override fun createFromParcel(source: Parcel): BuildCancellingDocument? {
                return if (source.readInt() != 0) {
                    BuildCancellingDocument
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<BuildCancellingDocument?> =
                arrayOfNulls(size)
        }
    }

    object SendingCancellingDocument :
        DocumentCancellationState(description = "Καταχώρηση ακυρωτικού", progress = 40) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<SendingCancellingDocument> {
            override fun createFromParcel(source: Parcel): SendingCancellingDocument? {
                return if (source.readInt() != 0) {
                    SendingCancellingDocument
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<SendingCancellingDocument?> =
                arrayOfNulls(size)
        }
    }

    /**
     * Sits at 50 between sending (40) and result building (70), so progress stays at half while
     * the reply is outstanding.
     */
    object WaitingForReply :
        DocumentCancellationState(description = "Αναμονή αποτελεσμάτων", progress = 50) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<WaitingForReply> {
            override fun createFromParcel(source: Parcel): WaitingForReply? {
                return if (source.readInt() != 0) {
                    WaitingForReply
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<WaitingForReply?> = arrayOfNulls(size)
        }
    }

    object BuildingCancelResult :
        DocumentCancellationState(description = "Επεξεργασία αποτελεσμάτων", progress = 70) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<BuildingCancelResult> {
            override fun createFromParcel(source: Parcel): BuildingCancelResult? {
                return if (source.readInt() != 0) {
                    BuildingCancelResult
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<BuildingCancelResult?> =
                arrayOfNulls(size)
        }
    }

    /**
     * 80 is the highest progress any stage reports. The Finished outcomes that follow drop back to
     * null progress.
     */
    object SavingCancelResult :
        DocumentCancellationState(description = "Αποθήκευση αποτελεσμάτων", progress = 80) {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object : Parcelable.Creator<SavingCancelResult> {
            override fun createFromParcel(source: Parcel): SavingCancelResult? {
                return if (source.readInt() != 0) {
                    SavingCancelResult
                } else {
                    null
                }
            }

            override fun newArray(size: Int): Array<SavingCancelResult?> = arrayOfNulls(size)
        }
    }

    /**
     * Terminal outcomes. Progress is fixed at null, and the description comes from each subclass,
     * either a constant text or the error.
     */
    sealed class Finished(override val description: String) :
        DocumentCancellationState(description = description, progress = null) {

        object Successfully :
            Finished(description = "Η ακυρωση ολοκληρώθηκε επιτυχώς") {

            override fun describeContents(): Int = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

            @Suppress("UNUSED")
            @JvmField
            val CREATOR = object : Parcelable.Creator<Successfully> {
                override fun createFromParcel(source: Parcel): Successfully? {
                    return if (source.readInt() != 0) {
                        Successfully
                    } else {
                        null
                    }
                }

                override fun newArray(size: Int): Array<Successfully?> = arrayOfNulls(size)
            }
        }

        /**
         * As a data class, equality and hashCode depend only on error, so two failures with the
         * same message compare equal.
         */
        data class Failed(val error: String) :
            Finished(description = error) {

            override fun describeContents(): Int = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // Only error is written. description is rebuilt from it through the constructor
                // when the parcel is read back.
                dest.writeString(error)
            }

            @Suppress("UNUSED")
            companion object CREATOR : Parcelable.Creator<Failed> {
                override fun createFromParcel(source: Parcel): Failed {
                    // The !! throws if the parcel holds a null string at this position.
                    // writeToParcel never writes null, because error is non-nullable.
                    return Failed(source.readString()!!)
                }

                override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
            }
        }
    }
}
