/*
 * Activity that lists the data entities for one content type, named by the PARAM_TYPE extra of its
 * launching intent, and opens the entity the user taps. onCreate sets the layout and enables error
 * receiving and loading indication. fillContent then takes an EntitiesContentHandler for that type
 * and uses its title and entity list to build an EntitiesListAdapter. EntityLauncherFactory is
 * consulted twice: the adapter uses a non-null launcher to colour a row as active, and a tap asks
 * the factory again and launches only when a launcher exists.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.screens.base.BaseActivity
import gr.dorbeno.sfa.data.repos.entities.DataEntity
import gr.dorbeno.sfa.sync.ui.entitiesscreen.content.EntitiesContentFactory
import gr.dorbeno.sfa.sync.ui.entitiesscreen.content.EntitiesContentHandler
import gr.dorbeno.sfa.sync.ui.entitiesscreen.content.EntityLauncherFactory

class EntitiesScreen : BaseActivity(), EntitiesListAdapter.OnEntityClickListener {

    private lateinit var mContentHandler: EntitiesContentHandler
    private lateinit var mRecycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_entities)

        functionalityManager.enableErrorReceiving(this)
                .enableLoadingIndication(this)
        // The recycler must be found before fillContent runs, because fillContent sets its
        // adapter.
        mRecycler = findViewById(R.id.entities_screen_recycler)

        fillContent()
    }

    private fun fillContent() {
        // A missing extra becomes an empty string and is still passed to the factory.
        val type = intent.getStringExtra(PARAM_TYPE) ?: ""
        mContentHandler = EntitiesContentFactory.getContentHandler(type)

        title = mContentHandler.getTitle(this)
        val allEntities = mContentHandler.getAllEntities(this)

        val adapter = EntitiesListAdapter(allEntities, { entityName ->
            EntityLauncherFactory.getEntityLauncher(entityName) != null
        })
        mRecycler.adapter = adapter
        adapter.setOnEntityClickListener(this)
    }

    override fun onEntityClick(selectedEntity: DataEntity) {
        // Entities with no launcher are ignored by the safe call, matching the inactive colour the
        // adapter gave their rows.
        EntityLauncherFactory.getEntityLauncher(selectedEntity.name)?.launchEntity(this, selectedEntity)
    }

    override fun getCommandActions(): ArrayList<ContextAction>? {
        return null
    }

    companion object {
        /**
         * Intent extra key read by fillContent; the two TYPE_ constants are values for it, which
         * are passed on to EntitiesContentFactory.
         */
        const val PARAM_TYPE = "PARAM_TYPE"
        const val TYPE_PENDING_JOBS = "TYPE_PENDING_JOBS"
        const val TYPE_PENDING_UPLOADS = "TYPE_PENDING_UPLOADS"
    }
}
