package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.LoginCredentials

// Login request used by doLoginBlock
internal suspend fun AppRepository.doLoginBlockResponse(
    userName: String,
    password: String,
    reject3rdDeviceLogin: Boolean?,
    bearerAuth: String?
) = service.login(
    LoginCredentials(userName, password, prefs.deviceId),
    reject3rdDeviceLogin,
    bearerAuth
)
