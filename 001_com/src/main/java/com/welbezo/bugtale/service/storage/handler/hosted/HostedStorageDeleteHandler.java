/*
 * Answers storage delete requests for hosted storage mode, where no deletion is carried out.
 */
package com.welbezo.bugtale.service.storage.handler.hosted;

import com.welbezo.bugtale.service.storage.handler.StorageDeleteHandler;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.StorageProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostedStorageDeleteHandler extends StorageDeleteHandler {

  private final Logger logger = LoggerFactory.getLogger(HostedStorageDeleteHandler.class);

  public HostedStorageDeleteHandler(String serviceId) {
    super(serviceId);
  }

  @Override
  protected StorageProto.PStorageType getStorageType() {
    return StorageProto.PStorageType.STORAGE_TYPE_HOSTED;
  }

  @Override
  public boolean delete(ServicePushProto.PStorageDeleteRequest deleteRequest) {
    logger.warn("Delete support not implemented in hosted storage mode.");
    return false;
  }
}
