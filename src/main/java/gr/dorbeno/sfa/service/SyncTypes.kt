package gr.dorbeno.sfa.service

/*
 * The bound sync service of this package runs on the job model of service.sync_old; these names
 * point at those types so the package and its callers share one set.
 */
typealias SyncClient = gr.dorbeno.sfa.service.sync_old.SyncClient
typealias SyncProgress = gr.dorbeno.sfa.service.sync_old.SyncProgress
typealias SyncJob = gr.dorbeno.sfa.service.sync_old.SyncJob
typealias SyncChild = gr.dorbeno.sfa.service.sync_old.SyncChild
typealias SyncGroup = gr.dorbeno.sfa.service.sync_old.SyncGroup
typealias SyncJobStatus = gr.dorbeno.sfa.service.sync_old.SyncJobStatus
typealias WorkJob = gr.dorbeno.sfa.service.sync_old.WorkJob
typealias UploadJob = gr.dorbeno.sfa.service.sync_old.UploadJob
