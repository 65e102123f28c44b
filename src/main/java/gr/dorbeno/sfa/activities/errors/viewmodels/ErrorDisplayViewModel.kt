/*
 * Loads one stored error by the id in its argument bundle, exposes it as display content, and lets
 * the screen share it as plain text. The constructor reads the id and starts loading at once, and
 * the content becomes an ErrorDetail, or null when the id is missing or loading fails. Sharing
 * posts a send-intent command built from whatever content has arrived.
 */
package gr.dorbeno.sfa.activities.errors.viewmodels

import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.errors.models.ErrorDetail
import gr.dorbeno.sfa.activities.errors.models.toUi
import gr.dorbeno.sfa.data.repos.ErrorsRepository
import gr.dorbeno.sfa.data.repos.entities.ErrorEntity
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.toUUIDOrNull

import java.util.UUID

import kotlinx.coroutines.launch

class ErrorDisplayViewModel : CoreViewModel<ErrorsRepository> {
    private val errorId : UUID?

    companion object {
        private const val ERROR_ID = "ERROR_ID"
        // Stores the id as text under the key that the constructor reads back.
        fun buildArgs(id : UUID) : Bundle = bundleOf(ERROR_ID to id.toString())
    }


    constructor(application: Application,
                repo: ErrorsRepository, args: Bundle?,
                runInit : Boolean = false)
            : super(application, repo, runInit) {
        this.errorId = args?.getString(ERROR_ID)?.toUUIDOrNull()
        // With no primary constructor, property initializers run before this body, so _content
        // already exists here.
        loadContent(this.errorId)
    }

    private val _content = MutableLiveData<ErrorDetail?>()
    val content : LiveData<ErrorDetail?> = _content

    fun loadContent(id :UUID?) {
        viewModelScope.launch {
            if (id==null) {
                _content.postValue(null)
                return@launch
            }
            val value = repo.loadErrorDetailsById(id.toString())
            if (value.hasError) {
                _content.postValue(null)
            } else {
                // A result without an error is assumed to hold an ErrorEntity.
                _content.postValue((value.value as ErrorEntity).toUi())
            }
        }
    }

    fun sendException(){
        // Does nothing while content is not loaded or is null.
        _content.value?.let{
            // Message "Boom" and stacktrace "at X" give Boom, a blank line, then at X.
            val err = it.message + "\n" + "\n" + it.stacktrace
            val map = mapOf<String, String>( Intent.EXTRA_TEXT to err )
            command.postValue(
                ScreenCommand.StartIntentWith(
                    Intent.ACTION_SEND,
                    "text/plain", map
                ))
        }

    }
}
