// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.dispatcher;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Machine reports relayed by the mobile app, extended by a {@code @RestController} that sets the handler. Every
 * message is {@code POST /cnc-mobile/<handler method>} (see EquipmentMessageRoutes).
 */
@RequestMapping("/cnc-mobile")
public class CncMessageMobileDispatcher extends EquipmentMessageRoutes {
}
