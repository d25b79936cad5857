package se.quamedex.pyromgr.net;

/**
 * PMProtocol contains all fundamental protocol constants.
 */

public interface PMProtocol {

    // Network protocol version
    int VERSION = 0x01000000;

    // Constants that define IDCHANGE events
    int IDCHANGE_FWKIGN = 1;    // Firework Ignition
    int IDCHANGE_FWKPOD = 2;    // Firework Pod
    int IDCHANGE_FWKPOS = 3;    // Firework Position
    int IDCHANGE_FWKRACK = 4;   // Firework Rack
    int IDCHANGE_FIREWORK = 5;  // Generic Firework stuff that need to be synched
    int IDCHANGE_STOCKCHAIN = 6;
    int IDCHANGE_CONTACTGRP = 7;
    int IDCHANGE_CONTACT = 8;
    int IDCHANGE_LOCATION = 9;
    int IDCHANGE_EVENT = 10;

    // Protocol control
    // Command Headers:
    int CHDR_PING = 0x1FFFF;        // Ping Server
    /**
     * Client command headers all sit in the 0x1xxxx range, so the high half alone tells a client
     * request from a server message. Ping is the one outlier, at the top of the range (0x1FFFF)
     * rather than in sequence.
     */
    int CHDR_SECURELOGIN = 0x10000;     // Secure User Login
    int CHDR_LOGIN = 0x10001;     // User Login
    int CHDR_GETUSRLIST = 0x10002;     // Request User List

    // Stock Handling:
    int CHDR_GETSTOCK = 0x10003;     // Request stock items listing
    int CHDR_UPDATESTOCK = 0x10004;     // Update stock items
    int CHDR_GETSTOCKIDLIST = 0x10005;     // Get List of Stock Items

    // Firework Handling:
    int CHDR_FIREWORKUPDATE = 0x10006;     // Update fireworks
    int CHDR_GETFIREWORKS = 0x10007;     // Retrieve fireworks
    int CHDR_UPDATEACCOUNT = 0x10008;     // Update accounts
    int CHDR_GETACCOUNTS = 0x10009;     // Retrieve accounts
    int CHDR_GETLOGENTRIES = 0x1000A;     // Retrieve log entries
    int CHDR_UPDATECHAIN = 0x1000B;     // Update stock chains
    int CHDR_GETCONTACTS = 0x1000C;     // Retrieve Contact entries
    /**
     * The numbering has gaps (0x1000F, 0x10012 and 0x10016 to 0x10019 are unassigned). A new
     * command must take a free value, never one already in use, or the two commands cannot be told
     * apart on the wire.
     */
    int CHDR_GETCONTACTIDLIST = 0x1000D; // get list of Contact IDs
    int CHDR_UPDATECONTACT = 0x1000E;     // Update contact
    int CHDR_SERVERINFO = 0x10010;     // Retrieve server info
    int CHDR_UPDATECONTACTGRP = 0x10011;     // Update/create contact group
    int CHDR_CONTACTGROUPREF = 0x10013;     // Update contact ref
    int CHDR_UPDATECONTACTNOTE = 0x10014;     // Update contact note
    int CHDR_GETCONTACTNOTES = 0x10015;     // get contactnotes
    int CHDR_UPDATELOCATION = 0x1001A;     // update location
    int CHDR_GETLOCATIONS = 0x1001B;     // get locations
    /**
     * Opening a firework locks its items from other users until CHDR_CLOSEFIREWORK or
     * CHDR_SAVEFIREWORK unlocks them. Any client that opens a firework must therefore send one of
     * those two when it is done.
     */
    int CHDR_OPENFIREWORK = 0x10020;     // start editing a firework - this will lock all
    // the firework items from editing by others
    int CHDR_UPDATEFWK = 0x10021;     // update firework
    int CHDR_GETFIREWORKINFO = 0x10022;     // returns details about a firework and currently locked items.
    int CHDR_DELETEFIREWORK = 0x1002A;     // delete firework
    int CHDR_SAVEFIREWORKPOS = 0x1002B;     // save modifications to a single position.
    int CHDR_SAVEFIREWORKPODS = 0x1002C;     // save single or several pods
    int CHDR_SAVEFIREWORKIGNITIONS = 0x1002D;     // save single or several ignitions in a position
    int CHDR_CLOSEFIREWORK = 0x1002E;     // Unlock all items in a firework
    int CHDR_SAVEFIREWORKRACKS = 0x1002F;     // save single or several racks in a position
    int CHDR_SAVEFIREWORK = 0x10030;     // save firework and unlock

    // Event handling
    int CHDR_UPDATEEVENT = 0x10040;     // Update Event
    int CHDR_GETEVENTLIST = 0x10041;     // Get List of Events
    int CHDR_GETEVENTINFO = 0x10042;     // Get Event details
    int CHDR_GETEVENTMSTATE = 0x10043;     // Returns an indicator about edit state of events
    int CHDR_GETEVENTTYPES = 0x10044;     // Get List of Event Type Descriptions
    int CHDR_UPDATEEVENTTYPE = 0x10045;     // Update Event Type Descriptions

    int CHDR_STOCKCHECKOUT = 0x10050;     // Remove items from stock
    int CHDR_GETSTOCKCHECKOUTLIST = 0x10051; // Events Associated with Stock Item

    // Server commands:
    int SHDR_PING = 0x2FFFF;        // Reply to Ping

    /**
     * Server message headers use the 0x2xxxx range, mirroring the client range. SHDR_PING
     * (0x2FFFF) pairs with CHDR_PING (0x1FFFF): only the top nibble differs.
     */
    int SHDR_TASKRESULT = 0x20001;     // Task execution result
    int SHDR_WELCOME = 0x20002;     // Welcome text and version response
    int SHDR_TASKPROGRESS = 0x20003;     // Progress of long tasks (ex. compaction)

    int SHDR_STOCKUPDATE = 0x20004;     // Notify login users of stock changes
    int SHDR_USERUPDATE = 0x20005;     // Notify login users of user changes
    int SHDR_CATEGORYUPDATE = 0x20006;     // Notify login users of category changes
    int SHDR_STOCKCLASSUPDATE = 0x20007;     // Notify login users of stock class changes

    int SHDR_FIREWORKUPDATE = 0x20008;     // Notify login users of firework changes
    int SHDR_RACKTYPEUPDATE = 0x20009;     // Rack type changed
    int SHDR_FWKPOSIDCHANGE = 0x2000A;     // Position changes, adds/deletions etc
    /**
     * SHDR_IDCHANGE is the generic form. The entity kind it concerns is one of the IDCHANGE_*
     * values (1 to 10), carried with DATA_IDCHANGE_TYPE.
     */
    int SHDR_IDCHANGE = 0x2000B;     // Generic IDCHANGE event
    int SHDR_FWKPOSUPDATE = 0x2000C;     // Position changed
    int SHDR_FWKPODUPDATE = 0x2000D;     // Pod changed
    int SHDR_FWKIGNUPDATE = 0x2000E;     // Ignition changed

    int SHDR_PANELTYPEUPDATE = 0x2000F;    // Panel Type changed
    int SHDR_PODTYPEUPDATE = 0x20010;     // Pod Type changed

    int SHDR_FWKRACKUPDATE = 0x20011;     // Rack changed

    int SHDR_ACCOUNTUPDATE = 0x20012;      // User Account Modified
    int SHDR_LOGENTRY = 0x20013;      // Log Entry Added

    int SHDR_LOCATIONUPDATE = 0x20014;    // Location changed

    int SHDR_STOCKCHAINUPDATE = 0x2001A;    // Chain changes
    int SHDR_STOCKCHECKOUTUPDATE = 0x2001B; // Stock checked out/in
    int SHDR_STOCKCOEFFECTUPDATE = 0x2001C; // Changes in stock coupled/decoupled to Effect

    /*~~~ SHDR_CONTACT_* ~*/
    int SHDR_CONTACTUPDATE = 0x20020;     // Notify logged in users of contact changes
    int SHDR_CONTACTGROUPUPDATE = 0x20021;     // Notify logged in users of contact group changes
    int SHDR_CONTACTGROUPREFUPDATE = 0x20022;     // Notify logged in users of contact references to group changes
    int SHDR_CONTACTNOTEUPDATE = 0x20023;     // Contact note changed

    int SHDR_EVENTUPDATE = 0x20030;     // An Event has been updated
    int SHDR_EVENTMSTATEUPDATE = 0x20031; // Edit State Changed
    int SHDR_EVENTTYPEUPDATE = 0x20032; // The event type list has changed

    // Protocol parameter codes
    short DATA_KEY = 0x7FFF;         // Associates an identifier (reference) with a data set

    // ** Client to Server
    short DATA_KEYSET_8 = 0x7F08;       // 8-bit key bitset
    /**
     * The low byte of each keyset code repeats the key width in hex-looking digits: 0x7F08 is
     * 8-bit, 0x7F16 is 16-bit and 0x7F32 is 32-bit. They are not decimal widths and not powers of
     * two.
     */
    short DATA_KEYSET_16 = 0x7F16;       // 16-bit key bitset
    short DATA_KEYSET_32 = 0x7F32;       // 32-bit key bitset

    // ** Server to Client
    short DATA_DELETED = -0x2153;      // identifies the key of a deleted data set to remove client-side

    // Indicates a Count
    short DATA_COUNT = 0x7000;

    // A "cross-entity" id change - intended to allow several entities to use the
    // same identifier spaces. This constant defines that type when
    // entity ID changes occur
    short DATA_IDCHANGE_TYPE = 0x7070;         // Associates an identifier (reference)

    // Query criteria
    short DATA_QUERY_ID = 0x7171;
    /**
     * The query codes follow a doubled-byte pattern (0x7171, 0x7272, 0x7373). Together with 0x7474
     * to 0x7676 and 0x7070, they keep the control parameters in a 0x70xx to 0x76xx band, separate
     * from the entity fields below.
     */
    short DATA_QUERY_TEXT = 0x7272;
    short DATA_QUERY_TYPE = 0x7373;

    // DateTime fields
    short DATA_DATETIME = 0x7474;
    short DATA_TIMEOFFSET = 0x7475;

    // Location Path
    short DATA_LOCATION = 0x7575;

    /**
     * Parameter codes are Java shorts, so every value must fit in the signed 16-bit range. 0x7FFF
     * (DATA_KEY) is the largest positive value. A new code above that needs a negative literal or
     * a cast, as DATA_DELETED already does.
     */
    short DATA_READONLY = 0x7676;   // Entity record is read only

    // User Account data
    short DATA_USERNAME = 0xA0;         // Users login name (string)
    short DATA_PASSWORD = 0xA1;         // Users password (string)
    short DATA_VERSION = 0xA2;         // Server version (string)
    short DATA_USERREALNAME = 0xA3;         // Users real name (string)
    short DATA_USERNOTES = 0xA4;         // Notes about users (string)
    short DATA_USERPRIVS = 0xA5;         // Bitflags that control what users are allowed to do
    short DATA_USERCREATED = 0xA6;         // Datetime the user was created
    short DATA_USERCREATOR = 0xA7;         // Username that created this user
    short DATA_USERPWDHINT = 0xA8;         // Password hint
    short DATA_USERPWDSET = 0xA9;         // Date/time password last set
    short DATA_USERLASTLOGIN = 0xAA;         // Date/time user last logged in
    short DATA_USERRETCOUNT = 0xAB;         // Number of retries since last successful login
    short DATA_USERHINTRET = 0xAC;         // Number of times they have asked for hints
    short DATA_USERMAXRET = 0xAD;         // Max number of retries since last successful login

    // Misc
    short DATA_ENCRYPTION = 0xAF;         // method used to encrypt string data

    // Firework Data
    short DATA_FIREWORK_NAME = 0xB0;
    short DATA_FIREWORK_NOTES = 0xB1;
    short DATA_FIREWORK_TYPE = 0xB2;
    short DATA_FIREWORK_OWNER = 0xB3;
    short DATA_FIREWORK_GROUP = 0xB4;
    short DATA_FIREWORK_ATTRIB = 0xB5;
    short DATA_FIREWORK_READONLY = 0xB6;
    short DATA_FIREWORK_NEMESIS = 0xB7;
    short DATA_FIREWORK_CREATED = 0xB8;
    short DATA_FIREWORK_MODIFIED = 0xB9;
    short DATA_FIREWORK_DELETED = 0xBA;
    short DATA_FIREWORK_MUSIC = 0xBB;
    short DATA_FIREWORK_TIMED = 0xBC;
    short DATA_FIREWORK_AUTOADDR = 0xBD;
    short DATA_FIREWORK_AUTORACK = 0xBE;
    short DATA_FIREWORK_AUTOPOD = 0xBF;

    // ** Server To Client
    short DATA_FIREWORK_PANELTYPE = 0xC0;
    short DATA_FIREWORK_MAXPRICE = 0xC1;
    short DATA_FIREWORK_CURPRICE = 0xC2;
    short DATA_FIREWORK_MSGBOARD = 0xC3;
    short DATA_FIREWORK_PFIGNORE = 0xC4;
    short DATA_FIREWORK_NUMIGNITIONS = 0xC5;
    short DATA_FIREWORK_DURATION = 0xC6;

    // Firework Position Data

    // ** Client To Server
    short DATA_FWKPOS_NAME = 0x1C4;
    short DATA_FWKPOS_ABBR = 0x1C5;
    short DATA_FWKPOS_BASECHAN = 0x1C6;
    short DATA_FWKPOS_NUMCHANS = 0x1C7;
    short DATA_FWKPOS_BASERACK = 0x1C8;
    short DATA_FWKPOS_NUMRACKS = 0x1C9;
    short DATA_FWKPOS_KEY = 0x1CA;

    // Firework Pod Data

    // ** Client To Server
    short DATA_FWKPOD_TYPE = 0xD0;
    short DATA_FWKPOD_CHANNEL = 0xD1;
    short DATA_FWKPOD_BASEOUTLET = 0xD2;
    short DATA_FWKPOD_NOTES = 0xD3;
    short DATA_FWKPOD_POSITION = 0xD4;
    short DATA_FWKPOD_XPOS = 0xD5;
    short DATA_FWKPOD_YPOS = 0xD6;
    short DATA_FWKPOD_ZPOS = 0xD7;
    short DATA_FWKPOD_ROTATION = 0xD8;    // Rotation around Z-axis
    /**
     * The lock field carries the lock owner's User ID as a string, not a boolean. An empty or
     * absent value is the only way to read it as unlocked.
     */
    short DATA_FWKPOD_LOCKED = 0xD9;    // str content is User ID of lock owner
    short DATA_FWKPOD_KEY = 0xDA;

    // Firework Ignition Data

    // ** Client To Server
    short DATA_FWKIGN_EFFECT = 0xE0;
    short DATA_FWKIGN_NOTES = 0xE1;
    short DATA_FWKIGN_PFIGNORE = 0xE2;
    /**
     * The ignition time is counted in milliseconds from show start. An int covers about 24.8 days
     * before overflow.
     */
    short DATA_FWKIGN_TIME = 0xE3;    // Int contains ignition time since startup (ms)
    short DATA_FWKIGN_POSITION = 0xE4;   // ignition position number
    short DATA_FWKIGN_POD = 0xE5;    // ignition pod number
    short DATA_FWKIGN_PODIDX = 0xE6;   // ignition pod subposition
    short DATA_FWKIGN_MASTER = 0xE7;   // ignition partner number
    short DATA_FWKIGN_PARENT = 0xE8;   // ignition parent
    short DATA_FWKIGN_CHAINDELAY = 0xE9;   // ignition chaining delay
    short DATA_FWKIGN_XANGLE = 0xEA;   // ignitional X angle
    short DATA_FWKIGN_YANGLE = 0xEB;   // ignitional Y angle
    short DATA_FWKIGN_RACK = 0xEC;   // ignition rack number
    short DATA_FWKIGN_RACKIDX = 0xED;   // ignition rack subposition
    short DATA_FWKIGN_KEY = 0xEE;   // key value

    // Firework Rack Data

    // ** Client To Server
    short DATA_FWKRACK_TYPE = 0xF0;   // Rack type UID
    short DATA_FWKRACK_GROUP = 0xF1;   // Reference to group number this rack is part of
    short DATA_FWKRACK_ID = 0xF2;   // ID number of the rack
    short DATA_FWKRACK_POS = 0xF3;   // position on the rack of this member
    short DATA_FWKRACK_NOTE = 0xF4;   // note about the rack
    short DATA_FWKRACK_XPOS = 0xF5;   // position X
    short DATA_FWKRACK_YPOS = 0xF6;   // position Y
    short DATA_FWKRACK_ZPOS = 0xF7;   // position Z
    short DATA_FWKRACK_ROTATION = 0xF8;   // rotation around Z-axis
    short DATA_FWKRACK_ANGLE = 0xF9;   // rotation around Y-axis
    short DATA_FWKRACK_LOCKED = 0xFA;   // Client-side lock
    short DATA_FWKRACK_KEY = 0xFB;   // key value

    // Firework equipment Data
    // ** Client To Server

    // Panel Type Data
    short DATA_PANELTYPE_NAME = 0xE00;
    short DATA_PANELTYPE_INLETS = 0xE01;
    short DATA_PANELTYPE_OUTLETS = 0xE02;
    short DATA_PANELTYPE_WEIGHT = 0xE03;     // Weight in kilograms
    short DATA_PANELTYPE_RADIO = 0xE04;
    short DATA_PANELTYPE_FSK = 0xE05;
    short DATA_PANELTYPE_DMX = 0xE06;
    short DATA_PANELTYPE_SMPTE = 0xE07;
    short DATA_PANELTYPE_FRAMESET = 0xE08;
    short DATA_PANELTYPE_USED = 0xE09;     // True if panel type is still in stock - false otherwise
    short DATA_PANELTYPE_DEFAULT = 0xE0A;     // True if this is a default panel type
    short DATA_PANELTYPE_CHANTYPE = 0xE0B;     // Channel number type - cable/digital/flash
    short DATA_PANELTYPE_BASECHAN = 0xE0C;   // First available channel #
    short DATA_PANELTYPE_NUMCHANS = 0xE0D;     // Number of available channels
    short DATA_PANELTYPE_ADDRTYPE = 0xE0E;     // Address block type - DMX/SMPTE etc
    short DATA_PANELTYPE_BASEADDR = 0xE0F;   // Base address
    short DATA_PANELTYPE_NUMADDRS = 0xE10;     // Number of addresses
    short DATA_PANELTYPE_UID = 0xE11;     // PM-UID string

    // Pod Type Data
    short DATA_PODTYPE_NAME = 0x0F00;
    short DATA_PODTYPE_CHANTYPE = 0x0F01;     // Channel number type - cable/digital/flash
    short DATA_PODTYPE_BASECHAN = 0x0F02;     // First available channel #
    short DATA_PODTYPE_NUMCHANS = 0x0F03;     // Number of available channels
    short DATA_PODTYPE_UNIQUECHAN = 0x0F04;     // Unique channel per outlet
    short DATA_PODTYPE_ADDRTYPE = 0x0F05;     // Address block type - DMX/SMPTE etc
    short DATA_PODTYPE_BASEADDR = 0x0F06;     // Base address
    short DATA_PODTYPE_NUMADDRS = 0x0F07;     // Number of addresses
    short DATA_PODTYPE_APB = 0x0F08;     // Address per box
    short DATA_PODTYPE_RADIO = 0x0F09;
    short DATA_PODTYPE_INLETS = 0x0F0A;
    short DATA_PODTYPE_OUTLETS = 0x0F0B;
    short DATA_PODTYPE_WEIGHT = 0x0F0C;     // Weight in kg
    short DATA_PODTYPE_USED = 0x0F0D;     // True if pod type is still in stock - false otherwise
    short DATA_PODTYPE_DEFAULT = 0x0F0E;     // True if this is a default pod type
    short DATA_PODTYPE_UID = 0x0F0F;     // PM-UID string
    short DATA_PODTYPE_XSIZE = 0x0F10;     // Width(x) of pod (m)
    short DATA_PODTYPE_YSIZE = 0x0F11;     // Height(y) of pod (m)
    short DATA_PODTYPE_ZSIZE = 0x0F12;     // Length/Depth(z) of pod (m)

    // Rack Type Data
    // ** Client To Server
    short DATA_RACKTYPE_NAME = 0x1000;
    short DATA_RACKTYPE_USED = 0x1001;
    short DATA_RACKTYPE_TYPE = 0x1002;
    short DATA_RACKTYPE_NOTES = 0x1003;
    short DATA_RACKTYPE_MORTARS = 0x1004;
    short DATA_RACKTYPE_WEIGHT = 0x1005;  // Weight in kg
    short DATA_RACKTYPE_XSIZE = 0x1006;     // Width(x) of rack
    short DATA_RACKTYPE_YSIZE = 0x1007;     // Height(y) of rack
    short DATA_RACKTYPE_ZSIZE = 0x1008;     // Length/Depth(z) of rack

    // Rack type Configuration
    short DATA_RACKCONFIG_INDEX = 0x1009;     // zero-based index of multi-configs
    short DATA_RACKCONFIG_SIZE = 0x100A;     // Size of mortar box
    short DATA_RACKCONFIG_LENGTH = 0x100B;     // Usable mortar length
    short DATA_RACKCONFIG_XANGLE = 0x100C;     // Angle along X-axis
    short DATA_RACKCONFIG_YANGLE = 0x100D;     // Angle along Y-axis
    short DATA_RACKCONFIG_RESTRICT = 0x100E;   // Bitfield describing rack restrictions (ENUM)
    short DATA_RACKCONFIG_XOFFSET = 0x100F;    // Right side near corner
    short DATA_RACKCONFIG_YOFFSET = 0x1010;    // Top side near corner
    short DATA_RACKCONFIG_ZOFFSET = 0x1011;    // Back side near corner

    // Server Data
    short DATA_SERVER_NAME = 0xEA;
    short DATA_SERVER_UID = 0xEB;
    short DATA_SERVER_NOTES = 0xEC;
    short DATA_SERVER_VERSION = 0xED;
    short DATA_SERVER_FVERS = 0xEE;

    // Stock data
    short DATA_STOCK_CLASS = 0xF1;
    short DATA_STOCK_ARTNO = 0xF2;
    short DATA_STOCK_ORDERNO = 0xF3;
    short DATA_STOCK_NAME = 0xF4;
    short DATA_STOCK_SIZE = 0xF5;
    short DATA_STOCK_WEIGHT = 0xF6;
    short DATA_STOCK_NETEXPLOSIVES = 0xF7;
    short DATA_STOCK_SHOTS = 0xF8;
    short DATA_STOCK_PREFIRE = 0xF9;
    short DATA_STOCK_DURATION = 0xFA;
    short DATA_STOCK_STOCKCOUNT = 0xFB;            // Warehouse quantity
    short DATA_STOCK_STOCKMIN = 0xFC;            // Bag bottom
    short DATA_STOCK_RSRVCOUNT = 0xFD;            // Claimed, but not removed from warehouse
    short DATA_STOCK_INORDERMIN = 0xFE;           // Minimum quantity to order from supplier
    short DATA_STOCK_INORDERBATCH = 0xFF;           // Lowest quantity to order from supplier
    /**
     * The stock block continues past one byte here, from 0xFF to 0x100. Code that stores parameter
     * codes in a byte would truncate it from this point on.
     */
    short DATA_STOCK_INPRICE = 0x100;           // In Wholesale price
    short DATA_STOCK_SELLABLE = 0x101;           // True if this item can be sold to us
    short DATA_STOCK_OUTORDERMIN = 0x102;          // Minimum quantity to order to customer
    short DATA_STOCK_OUTORDERBATCH = 0x103;  // Lowest quantity to order for customer
    short DATA_STOCK_WHOLESALEPRICE = 0x104;          // Out Wholesale price
    short DATA_STOCK_OUTPRICE = 0x105; // Sell price
    short DATA_STOCK_IGNITOR = 0x106;
    // PART: CUSTOMCHAIN = 0, IGNITOR = 1, 2-INF = Part1 ... PartN
    short DATA_STOCK_PART = 0x107;
    short DATA_STOCK_MULTIEFFECT = 0x108; // zero-based can be single or multi-effect
    short DATA_STOCK_CHAINED = 0x109;
    short DATA_STOCK_COLOR = 0x10A;  // Color (UID)
    short DATA_STOCK_ALTITUDE = 0x10B;  // Altitude (meters)
    short DATA_STOCK_SAFETYDIST = 0x10C;
    short DATA_STOCK_CATEGORY = 0x10D;
    short DATA_STOCK_SUPPLIER = 0x10E;
    short DATA_STOCK_NOTES = 0x10F;
    short DATA_STOCK_MSGBOARD = 0x110;

    /*~~~ DATA_STOCK_LIST* ~~*/
    // Filter, ordering and limit of stock list requests
    short DATA_STOCK_LISTFILTER = 0x111;   // Set/Select filter criteria
    short DATA_STOCK_LISTORDER = 0x112;   // Set/Select ordering criteria
    short DATA_STOCK_LISTLIMIT = 0x113;   // Number of items

    short DATA_STOCK_CHANGECOUNT = 0x114;  // Counts number of changes made
    short DATA_STOCK_SAFETYHEIGHT = 0x115; // Min safety height above effect
    short DATA_STOCK_LASTEDITOR = 0x116;

    /*~~~ DATA_STOCK_CO* ~~*/
    short DATA_STOCK_CO_WHO = 0x130;      // UID (text) of the person who brought this up
    short DATA_STOCK_CO_WHEN = 0x131;      // Date/time of commitment
    short DATA_STOCK_CO_FWK = 0x132;      // Event/Firework UID
    short DATA_STOCK_CO_NOTE = 0x133;      // Note as to why
    short DATA_STOCK_CO_MODWHO = 0x134;      // UID (text) of who modified THIS entry
    short DATA_STOCK_CO_MODWHEN = 0x135;      // Date/time of modification
    short DATA_STOCK_CO_NAME = 0x136;      // CO firework/event name
    short DATA_STOCK_CO_WHOSTR = 0x137;    // String version of the whole name of the user who
    // brought up the stock

    /*~~ DATA_STOCK_COFX_* ~~*/
    short DATA_STOCK_COFX_CHECKOUT = 0x140;
    short DATA_STOCK_COFX_EFFECT = 0x141; // Effect UID
    short DATA_STOCK_COFX_AMOUNT = 0x142; // Revised amount to couple in this checkout
    short DATA_STOCK_COFX_MODWHO = 0x143; // Modified by whom
    short DATA_STOCK_COFX_MODWHEN = 0x144; // Modified when

    /*~~ DATA_STOCK_CHAIN_* ~~*/
    // List-specific data
    short DATA_STOCK_CHAINNAME = 0x1A0;
    short DATA_STOCK_CHAINISLOCKED = 0x1A1;   // str content identifies lock owner
    short DATA_STOCK_CHAINNOTES = 0x1A2;   // general comments about the chain
    short DATA_STOCK_CHAINCHCOUNT = 0x1A3;   // Number of items in chain
    // Chain components
    short DATA_STOCK_CHAINITEMDELAY = 0x1C0;   // Delay to next item (ms)
    short DATA_STOCK_CHAINITEMFX = 0x1C1;   // Stock ID of component
    /**
     * Both parallel fields are 1-indexed, so 0 cannot name a component. In contrast,
     * DATA_RACKCONFIG_INDEX and DATA_CONTACT_NOTE_INDEX are zero-based.
     */
    short DATA_STOCK_CHAINITEMPAR = 0x1C2;   // Parallell to component X (1-indexed)
    short DATA_STOCK_CHAINITEMPIDX = 0x1C3;  // Parallell index identifier (1-indexed)

    // Stock Category
    short DATA_CATEGORY_NAME = 0x200;
    short DATA_CATEGORY_BITS = 0x201;

    // Stock Class data
    short DATA_CLASS_NAME = 0x2A0;
    short DATA_CLASS_UN = 0x2A1;
    short DATA_CLASS_NHM = 0x2A2;
    short DATA_CLASS_IMDG = 0x2A3;

    // message from server upon protocol error
    // also used to communicate abnormal login states
    short DATA_MESSAGE = 0xB0;

    // transfers user list from server to client
    short DATA_USERLIST = 0xC0;

    // Error/status codes
    short DATA_ERRCODE = 0xD0;     // varint code
    short DATA_ERRPARMSTR = 0xD1;     // some messages may carry a state/error specific string (ex.
    // further diagnostics)

    // Task Result
    short DATA_TASKRESULT = 0xE0;     // flag indicating success or failure + extra data

    // Location data
    short DATA_LOC_NAME = 0x2C0;
    short DATA_LOC_NOTE = 0x2C1;
    short DATA_LOC_PARENT = 0x2C2;
    short DATA_LOC_HIDEINPATHS = 0x2C3;

    // Forensic Data (Log Entry Records)
    short DATA_LOGENTRY_USER = 0x301;
    short DATA_LOGENTRY_WHEN = 0x302;
    short DATA_LOGENTRY_SEVERITY = 0x303; // varint contains error/warn/info/trace bitfield
    short DATA_LOGENTRY_CATEGORY = 0x304;   // handler-specific category
    short DATA_LOGENTRY_MESSAGE = 0x305;   // Long description
    /**
     * PARAMCOUNT gives the number of DATA_LOGENTRY_PARAM sets that follow. Readers should rely on
     * it rather than on reaching the end of the data.
     */
    short DATA_LOGENTRY_PARAMCOUNT = 0x306;   // Number of parameters
    short DATA_LOGENTRY_PARAM = 0x307;  // parameter set


    /*~~ DATA_CONTACT* ~~*/
    short DATA_CONTACT_NAME = 0x400;      // Entity name
    short DATA_CONTACT_SURNAME = 0x401;      // Contacts surname
    short DATA_CONTACT_COMPANY = 0x402;      // Companyname
    short DATA_CONTACT_ORGNR = 0x403;      // Swedish org nr
    short DATA_CONTACT_VATNR = 0x404;      // Swedish VAT nr
    short DATA_CONTACT_PARENT = 0x405;      // Parent UID if applicable
    short DATA_CONTACT_LOCATION = 0x406;     // File location
    short DATA_CONTACT_ADDRESS = 0x407;     // Mailing address
    short DATA_CONTACT_REGION = 0x408;     // Mailing region
    short DATA_CONTACT_ZIP = 0x409;     // Zip code
    short DATA_CONTACT_CITY = 0x40A;     // Mailing city
    short DATA_CONTACT_TEL = 0x40B;     // Phone #1
    short DATA_CONTACT_TEL2 = 0x40C;     // Phone #2
    short DATA_CONTACT_FAX = 0x40D;     // Fax number
    short DATA_CONTACT_EMAIL = 0x40E;     // Email address
    short DATA_CONTACT_WWW = 0x40F;     // URL
    short DATA_CONTACT_CUSTREF = 0x410;     // Customer status
    short DATA_CONTACT_SUPPREF = 0x411;     // Supplier status
    short DATA_CONTACT_STAFREF = 0x412;     // Staff status
    short DATA_CONTACT_NOTES = 0x413;     // General notes field
    short DATA_CONTACT_MOB = 0x414;     // Mobile phone
    short DATA_CONTACT_CHCOUNT = 0x415;     // Change count
    short DATA_CONTACT_MODIFIED = 0x416;     // Last Modified
    short DATA_CONTACT_ADDRESS2 = 0x417;     // Invoice addr if ADDRESS used ...
    short DATA_CONTACT_REGION2 = 0x418;     // Invoice region if REGION used ...
    short DATA_CONTACT_ZIP2 = 0x419;     // Invoice ZIP if ZIP used ...
    short DATA_CONTACT_CITY2 = 0x41A;     // Invoice city if CITY used ...
    short DATA_CONTACT_NICKNAME = 0x41B;     // Short nickname ...
    short DATA_CONTACT_COMPANYTITLE = 0x41C;     // Company title
    /**
     * Group fields jump to 0x4A0, leaving 0x41D to 0x49F for more contact fields. Supplier,
     * customer, staff and note fields each start on a fresh 0x10 boundary, from 0x4B0 to 0x4E0.
     */
    short DATA_CONTACT_GROUPID = 0x4A0;     // Contact group ID data
    short DATA_CONTACT_GROUPNAME = 0x4A1;
    short DATA_CONTACT_GROUPNOTE = 0x4A2;
    short DATA_CONTACT_GROUPPARID = 0x4A3;     // Parent group ID
    // Supplier Data:
    short DATA_CONTACT_SUPP_NUM = 0x4B0;
    short DATA_CONTACT_SUPP_ABBR = 0x4B1;
    short DATA_CONTACT_SUPP_SHIPDAYS = 0x4B2;
    short DATA_CONTACT_SUPP_IBAN = 0x4B3;
    short DATA_CONTACT_SUPP_BIC = 0x4B4;
    // Customer Data:
    short DATA_CONTACT_CUST_NUM = 0x4C0;
    short DATA_CONTACT_CUST_DISCOUNT = 0x4C1;
    short DATA_CONTACT_CUST_PAYDAYS = 0x4C2;
    short DATA_CONTACT_CUST_BILLADDR = 0x4C3;
    short DATA_CONTACT_CUST_BILLRGN = 0x4C4;
    short DATA_CONTACT_CUST_BILLZIP = 0x4C5;
    short DATA_CONTACT_CUST_BILLCITY = 0x4C6;
    short DATA_CONTACT_CUST_DELVADDR = 0x4C7;
    short DATA_CONTACT_CUST_DELVRGN = 0x4C8;
    short DATA_CONTACT_CUST_DELVZIP = 0x4C9;
    short DATA_CONTACT_CUST_DELVCITY = 0x4CA;
    // Staff data:
    short DATA_CONTACT_STAF_NUM = 0x4D0;
    short DATA_CONTACT_STAF_EMPLOYED = 0x4D1; // date when employed
    short DATA_CONTACT_STAF_NOK = 0x4D2; // Next of kin #1, plaintext field
    short DATA_CONTACT_STAF_NOK2 = 0x4D3; // Next of kin #2, plaintext field
    // Entity notes
    short DATA_CONTACT_NOTE_OWNER = 0x4E0; // Contact UID
    short DATA_CONTACT_NOTE_IDX = 0x4E1; // zero based note index
    short DATA_CONTACT_NOTE_SUBJECT = 0x4E2; // note subject
    short DATA_CONTACT_NOTE_CONTENTS = 0x4E3; // note text

    /*~~ DATA_EVENT* ~~*/
    short DATA_EVENT_NAME = 0x2000;     // Event name
    short DATA_EVENT_TYPE = 0x2001;     // Event type UID
    short DATA_EVENT_TYPENAME = 0x2002;     // Event type name
    short DATA_EVENT_STATUS = 0x2003;     // Event status/comment
    short DATA_EVENT_ALLDAY = 0x2004;     // Event is an all-day type event
    short DATA_EVENT_NOTE = 0x2005;     // Event notes
    short DATA_EVENT_BUDGET = 0x2006;     // Event budget
    short DATA_EVENT_STAFFBUDGET = 0x2007;     // Staffing budget
    short DATA_EVENT_FWKSBUDGET = 0x2008;      // Fireworks budget
    // Expenses
    short DATA_EVENT_EXPENSE = 0x2010;     // Compositional - insert on several for several expenses
    short DATA_EVENT_EXPENSENAME = 0x2011;     // Name of expense
    short DATA_EVENT_EXPENSEAMT = 0x2012;     // Number of this item
    short DATA_EVENT_EXPENSEPRICE = 0x2013;     // Unit price
    short DATA_EVENT_EXPENSENOTE = 0x2014;     // Notes about particular expense item
    short DATA_EVENT_EXPENSEINCLUDED = 0x2015; // Bool determining if also missing from budget
    // Staff
    short DATA_EVENT_STAFF = 0x2030;     // Composition (indicated by UID)
    short DATA_EVENT_STAFFCONTACT = 0x2031;   // UID of contact
    short DATA_EVENT_STAFFINCHARGE = 0x2032;   // Staff member in charge
    short DATA_EVENT_STAFFREMUN = 0x2033;     // DFGX int/double/string encoded remuneration
    short DATA_EVENT_STAFFALLOWANCE = 0x2034; // DFGX int/double/string encoded allowance
    short DATA_EVENT_STAFFNOTE = 0x2035;

}
