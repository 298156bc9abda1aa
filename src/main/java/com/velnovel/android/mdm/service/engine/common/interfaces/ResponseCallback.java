package com.velnovel.android.mdm.service.engine.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.ServerResponseCodeEnum;

/**
 * Callback interface which should be implemented to receive a server response
 */
public interface ResponseCallback
{
  /**
   * @param responseEnum
   */
  void onResponse(ServerResponseCodeEnum responseEnum);
}
