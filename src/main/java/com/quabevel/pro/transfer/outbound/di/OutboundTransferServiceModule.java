package com.quabevel.pro.transfer.outbound.di;

import com.google.inject.AbstractModule;

/** Outbound transfers of the Pro edition. No code of that part is in this program, so it binds nothing. */
public class OutboundTransferServiceModule extends AbstractModule {
}
