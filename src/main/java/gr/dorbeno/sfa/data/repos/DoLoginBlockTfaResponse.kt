package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.LoginCredentials

// Two-factor authentication request used by doLoginBlock
internal suspend fun AppRepository.doLoginBlockTfaResponse(userName: String, password: String) =
    service.tfaSend(LoginCredentials(userName, password, prefs.deviceId))
