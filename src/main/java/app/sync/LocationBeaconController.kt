/*
 * Watches for the user reaching configured places and reacts when one is entered. Places are
 * either geographic circles, watched through LocationManager proximity alerts, or Bluetooth beacon
 * regions, watched through the AltBeacon BeaconManager. refreshMonitoring tears down every alert
 * and region, then rebuilds them from the location entries of the current language's containers,
 * skipping entries already discovered. Beacon entries reach notifyLocationDiscovered through
 * monitorNotifier, and handleBack passes identifiers not tagged as notification taps to the same
 * method. It records the nodeId in the comma-separated LocationsDiscovered setting, hides matching
 * list items and shows a dialog or notification; a notification tap comes back through handleBack
 * to notifyLastLocation.
 */
package app.sync

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.RemoteException
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import app.core.Command
import app.core.AnalyticsEvent
import app.core.AppBootstrap
import app.core.AppUtils
import app.core.LoadState
import app.core.SettingKey
import app.project.ContainerHelper
import app.storage.AppState
import app.storage.DatabaseHelper
import com.alsator.template.LocationReceiver
import com.alsator.template.MainActivity
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerLocationBase
import com.alsator.template.valueObjects.ContainerLocationBeacon
import com.alsator.template.valueObjects.ContainerLocationGeo
import com.alsator.template.valueObjects.ContainerVenue
import com.alsator.template.valueObjects.ContainerWizardLocations
import container.Container
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.BleNotAvailableException
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import java.beans.PropertyChangeEvent
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * The same request code goes to both the Command stored as the activity's resultHandler and
 * ActivityCompat.requestPermissions, so the permission result can be matched to this controller.
 */
private const val REQUEST_CODE_GEO_SETUP = 18

class LocationBeaconController(model: AppState, database: DatabaseHelper, context: Context, dataSource: ContainerListener): SyncHandler(model, database, context, dataSource) {
    
    /**
     * Process-wide AltBeacon manager; monitored regions live on it, so refreshMonitoring must stop
     * them explicitly before starting new ones.
     */
    val beaconManager: BeaconManager
    /**
     * Used both to register and remove proximity alerts and to read the last known fix when
     * checking whether a geo location is really reached.
     */
    val locationManager: LocationManager
    
    /**
     * SharedPreferences key under which the nodeIds of registered proximity alerts are kept, so a
     * later refreshMonitoring can rebuild their PendingIntents and remove them even after a
     * restart.
     */
    val prefsKey: String
    
    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        beaconManager   = BeaconManager.getInstanceForApplication(context)
        prefsKey        = "443ab610-ff95-462b-bb2e-15c18814897a"
    }
    
    /**
     * Undoes register in the opposite order: the notifier and model listener are removed before
     * the base class unregisters.
     */
    override fun unregister() {
        
        // stop receiving monitor callbacks
        
        beaconManager.removeMonitorNotifier(monitorNotifier)
        model.removeListener(this)
        
        super.unregister()
        
    }
    
    override fun register() {
        
        // The base class registers first, and only then are the beacon parser, scan periods and
        // monitor notifier set up.
        super.register()
        
        // register the iBeacon layout
        
        val parser = BeaconParser()
        parser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
        // Without a parser for this layout, the manager would not decode the beacons that the
        // regions in refreshMonitoring match against.
        beaconManager.beaconParsers.add(parser)
        
        // disable scheduled scan jobs and set the background scan periods
        
        beaconManager.setEnableScheduledScanJobs(false)
        // A zero pause between background scans, with each scan lasting 1100 ms, keeps background
        // scanning running in back-to-back cycles instead of spacing them out.
        beaconManager.setBackgroundBetweenScanPeriod(0L)
        beaconManager.setBackgroundScanPeriod(1100L)
        
        // receive monitor callbacks
        
        beaconManager.addMonitorNotifier(monitorNotifier)
        // Model listening drives onStateChanged, so a language change rebuilds monitoring for the
        // new set of containers.
        model.addListener(this)
        
    }

    /**
     * Flattens the locations of every Container node collected for the current model.language into
     * one list. The result depends on the language, which is why a language change triggers
     * refreshMonitoring.
     */
    fun getLocationContainers(): ArrayList<ContainerLocationBase> {

        // Returns an empty list when no containers exist, which makes refreshMonitoring return
        // early and the lookups in the notify methods fail quietly.
        val containers = ContainerHelper.collectNodes(model.language, Container::class.java)

        val results = ArrayList<ContainerLocationBase>()
        for (container in containers) {
            val locations = container.locations
            results.addAll(locations)
        }

        return results

    }
    
    /**
     * Checks the requested permission groups and, only during the Locations onboarding state, asks
     * the system for the first missing one. Asking for nothing returns false. Outside that state,
     * background location never affects the result. For example, with fine=true on Android Q or
     * later, fine granted and background denied, state Completed returns true, while state
     * Locations requests background location and returns false.
     */
    fun ensurePermissions(fine: Boolean = false, ble: Boolean = false): Boolean {
        
        if (!fine && !ble) {
            return false
        }

        var finePermission       = true
        var backgroundPermission = true

        if (fine) {
            finePermission = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // Background location exists as a separate permission only from Android Q; on older
            // versions it stays true and is never requested.
            if (SDK_INT >= VERSION_CODES.Q) {
                backgroundPermission = (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            }
        }

        var blePermission = true
        // BLUETOOTH_SCAN exists only from Android S; below that, the BLE check always passes.
        if (ble && SDK_INT >= VERSION_CODES.S) {
            blePermission = (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
        }

        if (model.user.state == LoadState.Locations) {

            val permissions = ArrayList<String>()
            if (!finePermission) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (!backgroundPermission) {
                if (SDK_INT >= VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
            if (!blePermission) {
                if (SDK_INT >= VERSION_CODES.S) {
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                }
            }

            // Reached only when everything asked for is granted, which is the only way this branch
            // returns true.
            if (permissions.isEmpty()) {
                return true
            }

            // Stores the full missing list with the handler, although only its first entry is
            // requested below.
            MainActivity.instance!!.resultHandler = Command(permissions, this, REQUEST_CODE_GEO_SETUP)

            // request one permission at a time
            // (fine location goes together with coarse, as Android 12+ ignores a fine request
            // without it)
            val first = permissions.first()
            ActivityCompat.requestPermissions(MainActivity.instance!!, if (first == Manifest.permission.ACCESS_FINE_LOCATION) arrayOf(first, Manifest.permission.ACCESS_COARSE_LOCATION) else arrayOf(first), REQUEST_CODE_GEO_SETUP)

            // A request is pending, so the caller must not proceed yet, even if some permissions
            // are already granted.
            return false

        }

        // Each group counts only if it was asked for, e.g. fine=false, ble=true and BLUETOOTH_SCAN
        // granted gives true whatever the location permission.
        return (!ble || blePermission) && (!fine || finePermission)
        
    }
    
    /**
     * Builds the broadcast that a proximity alert fires, tagged with the location's nodeId. The
     * request code is nodeId.hashCode(), giving each location its own PendingIntent slot;
     * FLAG_CANCEL_CURRENT replaces any earlier one in that slot. Extras are not part of
     * PendingIntent matching, so a null location is enough when rebuilding an intent only to
     * remove its alert.
     */
    fun createPendingIntent(nodeId: String, location: ContainerLocationGeo?): PendingIntent {
        
        val intent = Intent(context, LocationReceiver::class.java)
        intent.putExtra("identifier", nodeId)
        
        if (location != null) {
            
            // Takes the first non-blank of the location's own Text and the static open message,
            // trimmed. For example, a Text of "  Welcome  " gives "Welcome", while a blank Text
            // falls back to the resource string.
            val text = listOf(location.getValue("Text"), context.resources.getString(R.string.static_open_message)).firstOrNull { !AppUtils.isBlank(it) }?.let { AppUtils.trimOrNull(it) }
            
            intent.putExtra("text", text)
        }
        
        return PendingIntent.getBroadcast(context, nodeId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)
        
    }
    
    /**
     * Handles a reported arrival at a location at most once per nodeId. Geo arrivals are checked
     * against the last known fix, the id is persisted, enabled locations refresh the top
     * container, and the user is told.
     */
    fun notifyLocationDiscovered(identifier: String) {

        // determine location container
        
        val locations = getLocationContainers()
        // Unknown identifiers, such as locations removed since the alert was registered, are
        // dropped silently.
        val location = locations.find { it.nodeId == identifier } ?: return
        
        // check if location has been discovered already
        
        val discoveredSetting = getSetting(SettingKey.LocationsDiscovered)
        val locationIds = discoveredSetting?.split(",")?.toMutableSet() ?: mutableSetOf()
        // The discovered set is the comma-split LocationsDiscovered setting, so a repeated alert
        // or region entry after the first is ignored.
        if (identifier in locationIds) {
            return
        }
        
        // check if geo is reachable
        
        if (location is ContainerLocationGeo) {
            
            // Here the fine-location check runs without BLE, and it prompts only during Locations
            // onboarding.
            if (!ensurePermissions(fine = true)) {
                return
            }
            
            val criteria = Criteria()
            criteria.accuracy = Criteria.ACCURACY_FINE
            
            val provider = locationManager.getBestProvider(criteria, false) ?: return
            // Without a last known fix, the arrival cannot be confirmed and is not recorded, so a
            // later alert can try again.
            val lastKnown = locationManager.getLastKnownLocation(provider) ?: return
            
            val target = Location(provider)
            target.longitude = location.longitude!!
            target.latitude  = location.latitude!!
            
            val distanceMeters = lastKnown.distanceTo(target).toDouble()
            // Altitude serves as the radius in meters, and the fix's accuracy widens it. For
            // example, with a radius of 100 and accuracy of 20, a distance of 115 m is accepted
            // and 125 m is rejected.
            if (distanceMeters > location.altitude!! + lastKnown.accuracy) {
                return
            }
            
        }
        
        // save discovered location
        
        locationIds.add(identifier)
        // Rewrites the whole set joined by commas; set order is not kept, which the split-based
        // readers do not need.
        saveSetting(SettingKey.LocationsDiscovered, TextUtils.join(",", locationIds))
        
        if (location.enabled) {
            if (model.containerStack.peek() != null) {
                // With force false, refreshContainer hides list items tied to the newly discovered
                // location right away.
                refreshContainer(model.containerStack.peek(), false)
            }
        }

        // notify
        
        val message = listOf(location.getValue("Text"), context.resources.getString(R.string.static_open_message)).firstOrNull { !AppUtils.isBlank(it) }?.let { AppUtils.trimOrNull(it) }
        
        // While the activity is resumed, a dialog is shown whose open button hands the location to
        // PayloadDialogClickListener. Otherwise a notification is posted with source
        // "locationsDiscovered", which handleBack routes to notifyLastLocation.
        if (MainActivity.instance?.resumed == true) {
            
            showDialog(null, message, sortedMapOf<Int, DialogInterface.OnClickListener?>(
                R.string.static_open to PayloadDialogClickListener(this, location, 0),
                R.string.static_close to null
            ))
            
        }
        else {
            AppUtils.showNotification(context, mapOf("text" to message!!, "identifier" to location.nodeId, "source" to "locationsDiscovered"))
        }
        
    }
    
    /**
     * Opens the container of the location saved in LocationsLast, once.
     */
    fun notifyLastLocation() {
        
        if (model.user.state != LoadState.Completed) {
            return
        }
        
        val locationId = getSetting(SettingKey.LocationsLast) ?: return
        // The setting is cleared before the lookup, so even an unknown or parentless id is
        // consumed and not retried on the next resume.
        saveSetting(SettingKey.LocationsLast, null)
        
        val locations = getLocationContainers()
        val location = locations.find { it.nodeId == locationId } ?: return
        val container = location.parent as? Container ?: return
        
        // check if container is not active

        if (model.containerStack.peek() !== container) {
            // The container is opened only when it is not already on top of the stack, to avoid
            // pushing it twice.
            model.navigation.openCommand?.execute(container, false)
        }
        
        AppUtils.trackEvent(AppBootstrap().apply { third = AnalyticsEvent.BeaconBluetooth; items = container.nodeId })
        
    }
    
    /**
     * Rebuilds all monitoring from scratch, and only while the activity is resumed. Old beacon
     * regions and stored proximity alerts are removed first, so every early return below leaves
     * nothing monitored. Then onboarding state, the app-level IsLocationAllowed setting and the
     * system permissions are checked and tracked. Finally an alert or region is registered for
     * each undiscovered location the permissions allow.
     */
    fun refreshMonitoring() {
        
        if (MainActivity.instance?.resumed == true) {
            
            // cancel monitoring of regions
            
            for (region in beaconManager.monitoredRegions) {
                try {
                    beaconManager.stopMonitoringBeaconsInRegion(region)
                }
                catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            
            // remove pending intents
            
            val preferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
            // The copy is mutable because the same set is cleared and then refilled with the new
            // geo alert ids before being saved again.
            val identifiers = preferences.getStringSet(prefsKey, mutableSetOf<String>())!!.toMutableSet()
            
            for (identifier in identifiers) {
                val pendingIntent = createPendingIntent(identifier, null)
                locationManager.removeProximityAlert(pendingIntent)
            }
            
            identifiers.clear()
            preferences.edit().remove(prefsKey).apply()

            // check permissions
            
            val user = model.user
            
            if (user.state != LoadState.Completed) {
                AppUtils.trackEvent(AppBootstrap().apply { third = AnalyticsEvent.LocationAuthorization; fourth = "onboardingIncomplete" })
                return
            }
            
            val geoAllowed = (getSetting(SettingKey.IsLocationAllowed) == "1")
            if (!geoAllowed) {
                AppUtils.trackEvent(AppBootstrap().apply { third = AnalyticsEvent.LocationAuthorization; fourth = "deniedApp" })
                return
            }
            
            // The user state is Completed at this point, so ensurePermissions only checks and
            // never opens a permission prompt.
            val hasGeoPermissions = ensurePermissions(fine = true, ble = false)
            var hasBlePermissions = ensurePermissions(fine = false, ble = true)
            
            if (!hasGeoPermissions && !hasBlePermissions) {
                AppUtils.trackEvent(AppBootstrap().apply { third = AnalyticsEvent.LocationAuthorization; fourth = "deniedSystem" })
                return
            }
            
            AppUtils.trackEvent(AppBootstrap().apply { third = AnalyticsEvent.LocationAuthorization; fourth = "allowed" })
            
            val locations = getLocationContainers()
            if (locations.isEmpty()) {
                return
            }
            
            // check ble supported and enabled
            
            if (hasBlePermissions) {
                
                try {
                    
                    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        throw BleNotAvailableException("Bluetooth LE not supported by this device")
                    }
                    
                    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val adapter = manager.adapter
                    
                    // A device with BLE permission but Bluetooth switched off skips beacon regions
                    // for this pass.
                    hasBlePermissions = adapter.isEnabled
                    
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            // find locations discovered in the past
            
            val discoveredSetting = getSetting(SettingKey.LocationsDiscovered)
            // The discovered set is read once here and reused for every location in the loop
            // below.
            val discoveredIds = if (discoveredSetting != null) discoveredSetting.split(",").toSet() else emptySet()
            
            // iterate through locations
            
            for (location in locations) {
                
                // check if location was already discovered
                
                val discovered = location.nodeId in discoveredIds
                if (discovered) {
                    continue
                }
                
                if (location is ContainerLocationGeo) {
                    
                    if (!hasGeoPermissions) {
                        continue
                    }
                    
                    // register for proximity alerts
                    
                    if ((location.latitude != null) && (location.longitude != null) && (location.altitude != null) && (location.altitude!! > 0)) {
                        
                        val pendingIntent = createPendingIntent(location.nodeId, location)
                        // An expiration of -1 keeps the alert registered until it is removed by a
                        // later refreshMonitoring.
                        locationManager.addProximityAlert(location.latitude!!, location.longitude!!, location.altitude!!.toFloat(), -1L, pendingIntent)
                        
                        // Only geo alerts are remembered under prefsKey; beacon regions are found
                        // again through beaconManager.monitoredRegions.
                        identifiers.add(location.nodeId)
                    }
                    
                }
                else if (location is ContainerLocationBeacon) {
                    
                    if (!hasBlePermissions) {
                        continue
                    }
                    
                    if (location.getValue("UUID") == null) {
                        continue
                    }
                    
                    // The region's unique id is the nodeId, which didEnterRegion passes back. A
                    // missing major or minor becomes a null identifier, matching any value in that
                    // field.
                    val region = Region(location.nodeId, Identifier.parse(location.getValue("UUID")), if (location.major != null) Identifier.parse(location.major.toString()) else null, if (location.minor != null) Identifier.parse(location.minor.toString()) else null)
                    try {
                        beaconManager.startMonitoringBeaconsInRegion(region)
                    }
                    catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    
                }
                
            }
            
            // Saves exactly the ids registered in this pass, which is what the next pass will
            // remove.
            preferences.edit().putStringSet(prefsKey, identifiers).apply()
            
        }
        
    }
    
    /**
     * Disposes the wizard's handler command, the counterpart of applySupportFlag creating it.
     */
    override fun updateContainer(container: Container, force: Boolean) {
        
        if (container is ContainerWizardLocations) {
            container.handleCommand?.dispose()
        }

    }

    override fun applySupportFlag(container: Container, force: Boolean) {
        
        if (container is ContainerWizardLocations) {
            // The command is recognised later in onCommand by identity with handleCommand.
            container.handleCommand = Command(this, container)
        }

    }
    
    /**
     * Reacts only to the current handler command of a location wizard. Other targets, stale
     * commands and forced calls return true without acting.
     */
    override fun onCommand(command: Command, result: Any?, force: Boolean): Boolean {
        
        val wizard = command.target as? ContainerWizardLocations ?: return true
        
        if (command !== wizard.handleCommand || force) {
            return true
        }
        
        // Records the app-level consent before the system check, so refreshMonitoring's deniedApp
        // gate no longer applies.
        saveSetting(SettingKey.IsLocationAllowed, "1")

        if (ensurePermissions(true, true)) {
            // The wizard advances only if every permission is already granted; otherwise
            // ensurePermissions has started a request and the wizard stays put.
            wizard.nextCommand?.execute(null, false)
        }

        return true
        
    }
    
    /**
     * Hides every visible list item that has at least one enabled location already discovered.
     * Forced refreshes and non-list containers are left untouched.
     */
    override fun refreshContainer(container: Container, force: Boolean) {
        
        if (force) {
            return
        }
        
        // hide entries with an enabled location that has been discovered

        val items = (container as? ContainerList)?.items ?: return
        if (items.isEmpty()) {
            return
        }
        
        var changed = false
        // Loaded lazily on the first item that needs it, so lists with no enabled locations never
        // read the setting.
        var discoveredIds: Set<String>? = null
        
        for (item in items) {
            
            if (item.hidden) {
                continue
            }

            val locations = item.locations
            if (locations.isEmpty()) {
                continue
            }
            
            var enabledLocations = locations.filter { it.enabled }
            if (enabledLocations.isEmpty()) {
                continue
            }
            
            if (discoveredIds == null) {
                
                val discoveredSetting = getSetting(SettingKey.LocationsDiscovered)
                discoveredIds = if (discoveredSetting != null) discoveredSetting.split(",").toSet() else emptySet<String>()
                
            }
            
            for (location in enabledLocations) {
                
                val discovered = location.nodeId in discoveredIds
                if (discovered) {
                    
                    item.hidden = true
                    changed = true
                    
                    // One discovered location is enough to hide the item, so the remaining
                    // locations are not checked.
                    break
                    
                }
            }
            
        }
        
        if (changed) {
            // A single change notice is sent after the loop, however many items were hidden.
            container.notifyChange("containers", null, null)
        }
        
    }
    
    /**
     * Returns true for a venue with both coordinates, which means it can be handled. Only when
     * force is false is turn-by-turn navigation actually launched, so a forced call works as a
     * capability check.
     */
    override fun handleEvent(container: Container?, eventKey: Any?, force: Boolean): Boolean {

        val venue = container as? ContainerVenue ?: return false

        val latitude = venue.latitude
        val longitude = venue.longitude

        if (latitude != null && longitude != null) {

            if (!force) {
                try {
                    // Locale.US keeps a dot as the decimal separator, e.g. 52.5 and 13.4 become
                    // "google.navigation:q=52.500000,13.400000". A missing handler app is caught
                    // below.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", latitude, longitude)))
                    context.startActivity(intent)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return true

        }
        else {
            return false
        }
    }
    
    override fun onStateChanged(observable: AppState, field: String?, oldValue: Any?, newValue: Any?) {
        // Locations are collected per language, so a language change must rebuild monitoring.
        if ((observable === model) && (field == "language")) {
            refreshMonitoring()
        }
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        
        super.propertyChange(event)
        
        val user = model.user
        
        // Any change of the user's load state triggers a rebuild, which does real work only once
        // the state is Completed.
        if ((event?.source === user) && (event?.propertyName == "state")) {
            refreshMonitoring()
        }
        
    }
    
    override fun onResume() {
        
        // Rebuilds monitoring and consumes a pending notification tap only for fully onboarded
        // users.
        checkAuthentication()
        
        if (model.user.state == LoadState.Completed) {
            refreshMonitoring()
            notifyLastLocation()
        }
        
    }
    
    /**
     * Routes a launch payload carrying an identifier. A notification tap, marked by source
     * "locationsDiscovered", opens that location's container; any other identifier is treated as
     * an arrival. It returns false before onboarding completes or without an identifier.
     */
    override fun handleBack(arguments: HashMap<*, *>?) : Boolean {
        
        if (model.user.state != LoadState.Completed) {
            return false
        }
        
        if (arguments?.get("identifier") == null) {
            return false
        }
        
        if (arguments["source"] == "locationsDiscovered") {
            
            // process activity extra from user notification
            
            saveSetting(SettingKey.LocationsLast, arguments["identifier"] as String)
            notifyLastLocation()
            
        }
        else {
            
            // process location receiver extra
            
            notifyLocationDiscovered(arguments["identifier"] as String)
            
        }
        
        return true
        
    }
    
    // Monitor callbacks of the regions started in refreshMonitoring; each region is named after
    // its location's nodeId.
    
    private val monitorNotifier = object : MonitorNotifier {
        override fun didEnterRegion(region: Region) {
            // Entry is treated as discovery, so notifyLocationDiscovered's once-only rule applies
            // to beacons too.
            notifyLocationDiscovered(region.uniqueId)
        }
        
        // Exits and state updates are ignored; a location matters only the first time it is
        // entered.
        override fun didExitRegion(region: Region) {}
        
        override fun didDetermineStateForRegion(state: Int, region: Region) {}
    }
    
}
