/*
 * Part of the stand-in for the database server (the real server cannot be had): the server
 * functions for the administration of backup and restore, logs, configuration and replication.
 */
package com.drabenix.standin;

import java.util.Map;

/**
 * Server functions for the administration of backup and restore, logs, configuration and replication.
 * <p>
 * State, in folders of the admin database (BaseX tig-admin):
 * <ul>
 * <li>backups/NAME.xml: a named backup (backup-descriptor: name, description, path-alias, the
 * objects it covers as uri elements, its schedule elements and a backup element per run)</li>
 * <li>restores/STAMP-N.xml: a restore that was run (restore with its attributes, uris and error)</li>
 * <li>server-backup/instruction.xml, server-backup/days/DAY.xml, server-backup/history/*.xml:
 * the server backup instruction, its type per weekday and its runs</li>
 * <li>configuration/settings.xml: the configuration settings (configuration-settings)</li>
 * <li>replication/settings.xml: the replication role, state and connection settings</li>
 * </ul>
 * A backup run writes, in the folder of its path alias, NAME/STAMP-TYPE/: backup-info.xml (the
 * databases' and collections' descriptors and, per document, the file that holds its content)
 * and data/DB/COLLECTION/DOCUMENT. A full backup copies every document; an incremental one only
 * those changed since the backup before it, and refers to the earlier copies of the others.
 */
final class AdminOperations
{
	/** Namespace of the backup and restore module. */
	static final String BACKUP = "xdms:data-sources:root:backup-restore";
	/** Namespace of the replication module. */
	static final String REPLICATION = "xdms:modules:replication";
	/** Namespace of the JMS module. */
	static final String JMS = "xdms:modules:jms";

	/** Prefix for the Java functions (an EQName needs no declaration in the prolog). */
	private static final String OPS = "Q{java:com.drabenix.standin.AdminOperationsFunctions}";

	/** Function declarations of the 'root' module (prefix root) for this area. */
	static final String ROOT_FUNCTIONS = """

(: ===== backup and restore, server backup, configuration (AdminOperations) ===== :)

(:~ The native folder a path alias names: the path of its descriptor, pathaliases/ID.xml. :)
declare function root:path-alias-path($alias as xs:string?) as xs:string {
  let $p := normalize-space(string(db:get($tig:ADMIN, "pathaliases/" || $alias || ".xml")/*/*[local-name() = "path"]))
  return if ($p != "") then %OPS%nativePath($p)
    else tig:fail("server-backup-00002", "Path alias not found: " || $alias)
};

(:~ True when a database (and collection) is among the objects (tig URIs or db[/collection]
 : names); no objects: everything. :)
declare function root:backup-selected($database as xs:string, $collection as xs:string?,
    $objects as xs:string*) as xs:boolean {
  empty($objects[normalize-space(.) != ""]) or (some $o in $objects[normalize-space(.) != ""] satisfies (
    let $p := tokenize(replace(normalize-space($o), "^tig://[^/]*", ""), "/")[. != ""]
    return $p[1] = $database and (count($p) = 1 or empty($collection) or $p[2] = $collection)
  ))
};

(:~ Copies the selected databases' documents to the folder $target and writes its
 : backup-info.xml, which is returned. With a previous backup (incremental), only documents
 : changed since its start are copied; the others refer to the earlier copy. :)
declare function root:backup-write($name as xs:string, $type as xs:string, $target as xs:string,
    $objects as xs:string*, $previous as element(backup-info)?) as element(backup-info) {
  let $start := j:now()
  let $since := if (exists($previous)) then xs:dateTime($previous/@start) else ()
  let $info := <backup-info name="{$name}" type="{$type}" start="{$start}" folder="{$target}"
      base="{($previous/@base, $target)[1]}" previous="{$previous/@folder}">{
    file:create-dir($target),
    for $d in tig:list-databases()/tig:database-descriptor
    let $n := string($d/tig:name)
    let $colls := tig:list-collections($n)/tig:collection-descriptor[root:backup-selected($n, string(tig:name), $objects)]
    where $n != "admin" and (exists($colls) or root:backup-selected($n, (), $objects))
    let $s := j:store($n)
    return (
      <database name="{$n}">{$d}{
        for $c in $colls return <collection name="{$c/tig:name}">{$c}</collection>
      }</database>,
      if (db:exists($s)) then
        for $r in db:list-details($s)
        let $path := string($r)
        where substring-before($path, "/") = $colls/tig:name
        let $uri := "tig:///" || $n || "/" || $path
        let $binary := $r/@type = "binary"
        let $old := $previous/document[@uri = $uri]
        let $t := (%OPS%updateTime($uri), if ($binary) then () else tig:last-update-time(db:get($s, $path)))[1]
        let $changed := empty($old) or empty($since) or empty($t) or xs:dateTime($t) ge $since
        let $file := if ($changed) then $target || "/data/" || $n || "/" || $path else string($old/@file)
        return (
          if ($changed) then (
            file:create-dir(file:parent($file)),
            if ($binary) then file:write-binary($file, db:get-binary($s, $path))
            else file:write($file, db:get($s, $path))
          ) else (),
          <document uri="{$uri}" binary="{$binary}" file="{$file}" copied="{$changed}"/>
        )
      else ()
    )
  }</backup-info>
  return (file:write($target || "/backup-info.xml", $info), $info)
};

(:~ The backup-info of a backup folder (a path or a file: URI). :)
declare function root:backup-info($folder as xs:string) as element(backup-info) {
  let $f := %OPS%nativePath($folder) || "/backup-info.xml"
  return if (file:exists($f)) then doc($f)/backup-info
    else tig:fail("server-backup-00004", "No backup in " || $folder)
};

(:~ The documents of a backup's database that belong to the selected collections. :)
declare function root:restore-documents($info as element(backup-info), $db as element(database),
    $objects as xs:string*) as element(document)* {
  let $n := string($db/@name)
  let $colls := $db/collection[root:backup-selected($n, string(@name), $objects)]
  return $info/document[substring-before(substring-after(@uri, "tig:///" || $n || "/"), "/") = $colls/@name]
};

(:~ Brings back the selected databases and collections of a backup: descriptors that are
 : missing are recreated, each restored collection gets the backup's documents and loses the
 : documents the backup does not have. A database whose storage is gone is created with the
 : backup's XML documents; its binary documents need a second restore. :)
declare %updating function root:restore-write($info as element(backup-info), $objects as xs:string*) {
  let $a := tig:for-update($tig:ADMIN)
  for $db in $info/database
  let $n := string($db/@name)
  let $colls := $db/collection[root:backup-selected($n, string(@name), $objects)]
  where exists($colls) or root:backup-selected($n, (), $objects)
  let $s := j:store($n)
  let $docs := root:restore-documents($info, $db, $objects)
  return (
    if (empty(tig:database-descriptor($n)))
    then db:put($a, document { $db/tig:database-descriptor }, "databases/" || $n || ".xml") else (),
    for $c in $colls
    where empty(tig:collection-descriptor($n, $c/@name))
    return db:put($a, document { $c/tig:collection-descriptor }, "collections/" || $n || "{$}" || $c/@name || ".xml"),
    if (db:exists($s)) then (
      let $u := tig:for-update($s)
      return (
        for $r in db:list($s)
        where substring-before($r, "/") = $colls/@name and not("tig:///" || $n || "/" || $r = $docs/@uri)
        return db:delete($u, $r),
        for $d in $docs
        let $path := substring-after($d/@uri, "tig:///" || $n || "/")
        let $w := j:forUpdate($s, string($d/@uri))
        return if ($d/@binary = "true") then db:put-binary($w, file:read-binary($d/@file), $path)
          else db:put($w, doc($d/@file), $path)
      )
    )
    else db:create(tig:for-update($s),
      $docs[@binary != "true"] ! doc(@file),
      $docs[@binary != "true"] ! substring-after(@uri, "tig:///" || $n || "/"))
  )
};

(:~ The server backup instruction as stored, or the default one. :)
declare function root:server-backup() as element(backup-descriptor) {
  (db:get($tig:ADMIN, "server-backup/instruction.xml")/backup-descriptor,
   <backup-descriptor active="true"><name>server-backup</name><path-alias>backup</path-alias>
   <start-time>23:00:00</start-time><description>Backup of all databases</description></backup-descriptor>)[1]
};

(:~ The server backup instruction (name, path-alias, start-time, description, the backup type
 : of each weekday from Monday as day elements, whether it is active). :)
declare function root:list-server-backup() as element(backup-descriptor) {
  let $b := root:server-backup()
  return <backup-descriptor active="{$b/@active}">{
    <name>{string($b/name)}</name>, <path-alias>{string($b/path-alias)}</path-alias>,
    <start-time>{string($b/start-time)}</start-time>, <description>{string($b/description)}</description>,
    for $d in ("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
    return <day>{root:server-backup-schedule($d)}</day>
  }</backup-descriptor>
};

(:~ The backup type of the server backup for a weekday (monday..sunday): FULL, INCREMENTAL or
 : EXCLUDE (default FULL). :)
declare function root:server-backup-schedule($day as xs:string) as xs:string {
  (db:get($tig:ADMIN, "server-backup/days/" || lower-case($day) || ".xml")/day/@type/string(), "FULL")[1]
};

declare %updating function root:alter-server-backup-schedule($day as xs:string, $type as xs:string) {
  let $d := lower-case($day)
  let $t := upper-case($type)
  return
    if (not($d = ("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")))
    then tig:fail("server-backup-00005", "Not a weekday: " || $day)
    else if (not($t = ("FULL", "INCREMENTAL", "EXCLUDE")))
    then tig:fail("server-backup-00006", "Unknown backup type: " || $type)
    else db:put(tig:for-update($tig:ADMIN), document { <day name="{$d}" type="{$t}"/> },
      "server-backup/days/" || $d || ".xml")
};

declare %updating function root:alter-server-backup($name as xs:string, $description as xs:string?,
    $path-alias as xs:string?, $start-time as xs:string, $active as xs:boolean) {
  if (not($start-time castable as xs:time)) then tig:fail("server-backup-00007", "Not a time: " || $start-time)
  else db:put(tig:for-update($tig:ADMIN), document {
    <backup-descriptor active="{$active}"><name>{$name}</name><path-alias>{$path-alias}</path-alias>
    <start-time>{string(xs:time($start-time))}</start-time><description>{$description}</description></backup-descriptor>
  }, "server-backup/instruction.xml")
};

(:~ The runs of the server backup, oldest first. :)
declare function root:list-server-backup-status() as element(backup)* {
  for $b in db:get($tig:ADMIN, "server-backup/history/")/backup
  order by string($b/@start)
  return $b
};

(:~ Runs the server backup now: all databases, full or incremental (on the last run). :)
declare %updating function root:run-server-backup($full as xs:boolean) {
  let $b := root:server-backup()
  let $type := if ($full) then "FULL" else "INCREMENTAL"
  let $last := root:list-server-backup-status()[@status = "completed"][last()]
  return
    if (not($full) and empty($last)) then tig:fail("server-backup-00008", "An incremental backup needs a full backup first.")
    else
      let $start := j:now()
      let $target := root:path-alias-path($b/path-alias) || "/" || $b/name || "/"
        || replace($start, "[^0-9T]", "") || "-" || lower-case($type)
      let $info := root:backup-write(string($b/name), $type, $target, (),
        if ($full) then () else root:backup-info($last/file))
      return db:put(tig:for-update($tig:ADMIN), document {
        <backup type="{$type}" start="{$info/@start}" end="{j:now()}" status="completed"
          documents="{count($info/document[@copied = "true"])}"><file>{$target}</file></backup>
      }, "server-backup/history/" || replace($start, "[^0-9T]", "") || ".xml")
};

(:~ The configuration settings: the stored ones, or the server's defaults. :)
declare function root:configuration-settings() as element(configuration-settings) {
  (db:get($tig:ADMIN, "configuration/settings.xml")/configuration-settings,
   <configuration-settings>
     <root id="logmanager">
       <configurable id="loggers">
         <instance id="auditlog"><property name="level" value="INFO"/><property name="appenders" value="auditfile"/></instance>
         <instance id="tracelog"><property name="level" value="INFO"/><property name="appenders" value="tracefile"/></instance>
       </configurable>
       <configurable id="appenders">
         <instance id="auditfile"><property name="file" value="server-logs/audit.log"/><property name="layout" value="xml"/></instance>
         <instance id="tracefile"><property name="file" value="server-logs/trace.log"/><property name="layout" value="xml"/></instance>
       </configurable>
     </root>
     <root id="replication">
       <configurable id="vendors">
         <instance id="SonicMQ"><property name="default-port" value="2506"/><property name="installed" value="true"/></instance>
         <instance id="WebSphereMQ"><property name="default-port" value="1414"/><property name="installed" value="true"/></instance>
       </configurable>
     </root>
   </configuration-settings>)[1]
};

(:~ Replaces the configuration settings with a configuration-settings document. :)
declare %updating function root:update-configuration-settings($settings as item()) {
  let $s := if ($settings instance of document-node()) then $settings/* else $settings
  return
    if (not($s instance of element() and local-name($s) = "configuration-settings"))
    then tig:fail("server-configuration-00001", "Not configuration settings.")
    else db:put(tig:for-update($tig:ADMIN), document {
      <configuration-settings>{
        for $r in $s/*[local-name() = "root"]
        return <root id="{($r/@id, $r/*:id)[1]}">{
          for $c in $r/*[local-name() = "configurable"]
          return <configurable id="{($c/@id, $c/*:id)[1]}">{
            for $i in $c/*[local-name() = "instance"]
            return <instance id="{($i/@id, $i/*:id)[1]}">{
              for $p in $i/*[local-name() = "property"]
              return <property name="{($p/@name, $p/*:name)[1]}" value="{($p/@value, $p/*:value)[1]}"/>
            }</instance>
          }</configurable>
        }</root>
      }</configuration-settings>
    }, "configuration/settings.xml")
};
""".replace("%OPS%", OPS);

	/** The backup and restore module (prefix backup). */
	static final String BACKUP_MODULE = """
module namespace backup = "%NS%";
import module namespace tig = "%TIG%";
import module namespace j = "java:com.drabenix.standin.TigFunctions";
import module namespace root = "root";

declare function backup:descriptor($name as xs:string) as element(backup-descriptor)? {
  db:get($tig:ADMIN, "backups/" || $name || ".xml")/backup-descriptor
};

declare %private function backup:schedules($items as item()*) as element(schedule)* {
  for $i in $items[. instance of node()] return if ($i instance of document-node()) then $i/schedule else $i[self::schedule]
};

declare %private function backup:objects($items as item()*) as xs:string* {
  for $i in $items where not($i instance of node()) return string($i)
};

declare %private %updating function backup:save($name as xs:string, $description as xs:string?,
    $path-alias as xs:string?, $objects as xs:string*, $schedules as element(schedule)*, $runs as element(backup)*) {
  if (not(matches($name, "^[^/\\\\:*?""<>|]+$"))) then tig:fail("server-backup-00001", "Invalid backup name: " || $name)
  else
    let $p := root:path-alias-path($path-alias)
    return db:put(tig:for-update($tig:ADMIN), document {
      <backup-descriptor created="{current-dateTime()}"><name>{$name}</name><description>{$description}</description>
      <path-alias>{$path-alias}</path-alias>{
        for $o in $objects return <uri>{$o}</uri>,
        for $s in $schedules return <schedule type="{upper-case($s/@type)}" status="{($s/@status, "active")[1]}">{
          $s/recurs ! <recurs every="{@every}" begin="{@begin}" period="{@period}" days="{normalize-space(@days)}"/>
        }</schedule>,
        $runs
      }</backup-descriptor>
    }, "backups/" || $name || ".xml")
};

(:~ Defines a backup: name, description, path alias, then the objects (tig URIs; none: every
 : database) and the schedule elements, in either order. :)
declare %updating function backup:create($name as xs:string, $description as xs:string?, $path-alias as xs:string?) {
  backup:create($name, $description, $path-alias, ())
};

declare %updating function backup:create($name as xs:string, $description as xs:string?, $path-alias as xs:string?,
    $objects-or-schedule as item()*) {
  backup:create($name, $description, $path-alias, $objects-or-schedule, ())
};

declare %updating function backup:create($name as xs:string, $description as xs:string?, $path-alias as xs:string?,
    $objects as item()*, $schedule as item()*) {
  if (exists(backup:descriptor($name))) then tig:fail("server-backup-00009", "Backup already exists: " || $name)
  else backup:save($name, $description, $path-alias, backup:objects(($objects, $schedule)),
    backup:schedules(($objects, $schedule)), ())
};

(:~ Changes a backup's description, path alias, objects and schedule; its runs are kept. :)
declare %updating function backup:alter($name as xs:string, $description as xs:string?, $path-alias as xs:string?,
    $objects as item()*) {
  backup:alter($name, $description, $path-alias, $objects, ())
};

declare %updating function backup:alter($name as xs:string, $description as xs:string?, $path-alias as xs:string?,
    $objects as item()*, $schedule as item()*) {
  let $d := backup:descriptor($name)
  return
    if (empty($d)) then tig:fail("server-backup-00010", "Backup not found: " || $name)
    else backup:save($name, $description, $path-alias, backup:objects(($objects, $schedule)),
      backup:schedules(($objects, $schedule)), $d/backup)
};

declare %updating function backup:drop($name as xs:string) {
  if (empty(backup:descriptor($name))) then tig:fail("server-backup-00010", "Backup not found: " || $name)
  else db:delete(tig:for-update($tig:ADMIN), "backups/" || $name || ".xml")
};

(:~ All backups, each with its runs and its objects (uri children; the objectsReview attribute
 : gives them as the string literals a backup:alter call takes back, so a listed backup altered
 : keeps its objects). :)
declare function backup:list() as element(backup-descriptor)* {
  for $d in db:get($tig:ADMIN, "backups/")/backup-descriptor
  let $o := string-join($d/uri ! ("'" || replace(replace(., "&amp;", "&amp;amp;"), "'", "''") || "'"), ",")
  order by string($d/name)
  return <backup-descriptor objectsReview="{$o}">{
    $d/name, $d/description, $d/path-alias, $d/schedule,
    for $b in $d/backup order by string($b/@start) return $b,
    $d/uri
  }</backup-descriptor>
};

(:~ Runs a backup now (type FULL or INCREMENTAL; an incremental one builds on the last run).
 : The copy is made before the call returns, whatever $background asks. :)
declare %updating function backup:run($name as xs:string, $type as xs:string, $background as xs:boolean) {
  let $d := backup:descriptor($name)
  let $t := upper-case($type)
  let $last := ($d/backup[@status = "completed"])[last()]
  return
    if (empty($d)) then tig:fail("server-backup-00010", "Backup not found: " || $name)
    else if (not($t = ("FULL", "INCREMENTAL"))) then tig:fail("server-backup-00006", "Unknown backup type: " || $type)
    else if ($t = "INCREMENTAL" and empty($last)) then tig:fail("server-backup-00008", "An incremental backup needs a full backup first.")
    else
      let $start := j:now()
      let $target := root:path-alias-path($d/path-alias) || "/" || $name || "/" || replace($start, "[^0-9T]", "")
        || "-" || lower-case($t)
      let $info := root:backup-write($name, $t, $target, $d/uri ! string(),
        if ($t = "FULL") then () else root:backup-info($last/file))
      return db:put(tig:for-update($tig:ADMIN), document {
        copy $c := $d modify insert node
          <backup type="{$t}" start="{$info/@start}" end="{j:now()}"
            status="completed" documents="{count($info/document[@copied = "true"])}"><file>{$target}</file></backup>
          into $c
        return $c
      }, "backups/" || $name || ".xml")
};

(:~ The databases and collections a backup (its folder, as a path or file: URI) holds. :)
declare function backup:describe($folder as xs:string) as element(backup-contents) {
  let $i := root:backup-info($folder)
  return <backup-contents name="{$i/@name}" type="{$i/@type}" start="{$i/@start}">{
    for $db in $i/database
    return (
      <database-descriptor><name>{string($db/@name)}</name></database-descriptor>,
      for $c in $db/collection
      return <collection-descriptor database-name="{$db/@name}"><name>{string($c/@name)}</name></collection-descriptor>
    )
  }</backup-contents>
};

(:~ Restores from a full backup folder, optionally with an incremental one made after it. :)
declare %updating function backup:restore($full as xs:string, $objects as item()*, $background as xs:boolean) {
  backup:restore-from($full, (), backup:objects($objects))
};

declare %updating function backup:restore($full as xs:string, $incremental as xs:string, $objects as item()*,
    $background as xs:boolean) {
  backup:restore-from($full, $incremental, backup:objects($objects))
};

declare %private %updating function backup:restore-from($full as xs:string, $incremental as xs:string?, $objects as xs:string*) {
  let $start := j:now()
  let $f := root:backup-info($full)
  let $i := if (exists($incremental)) then root:backup-info($incremental) else ()
  let $skipped := for $db in ($i, $f)[1]/database
    where not(db:exists(j:store(string($db/@name))))
    return root:restore-documents(($i, $f)[1], $db, $objects)[@binary = "true"]
  return
    if ($f/@type != "FULL") then tig:fail("server-backup-00011", "Not a full backup: " || $full)
    else if (exists($i) and string($i/@base) != string($f/@folder))
    then tig:fail("server-backup-00012", "The incremental backup " || $incremental || " does not build on " || $full)
    else (
      root:restore-write(($i, $f)[1], $objects),
      db:put(tig:for-update($tig:ADMIN), document {
        <restore name="{$f/@name}" full="{$f/@folder}" incremental="{$i/@folder}" type="{if (exists($i)) then "INCREMENTAL" else "FULL"}"
          start="{$start}" end="{j:now()}"
          status="{if (exists($skipped)) then "incomplete" else "completed"}">{
          for $o in $objects return <uris>{$o}</uris>,
          if (empty($skipped)) then () else <error>{"Binary documents not restored, as their database had to be created: "
            || string-join($skipped/@uri, " ") || ". Run the restore again."}</error>
        }</restore>
      }, "restores/" || replace($start, "[^0-9T]", "") || "-" || (count(db:get($tig:ADMIN, "restores/")) + 1) || ".xml")
    )
};

(:~ The restores that were run, oldest first, each in a restore-descriptor with its backup's name. :)
declare function backup:list-restores() as element(restore-descriptor)* {
  for $r in db:get($tig:ADMIN, "restores/")/restore
  order by string($r/@start)
  return <restore-descriptor><name>{string($r/@name)}</name>{$r}</restore-descriptor>
};
""".replace("%NS%", BACKUP).replace("%TIG%", TigModule.NAMESPACE);

	/** The replication module (prefix replication). */
	static final String REPLICATION_MODULE = """
module namespace replication = "%NS%";
import module namespace tig = "%TIG%";
import module namespace j = "java:com.drabenix.standin.TigFunctions";
import module namespace root = "root";

declare variable $replication:PATH := "replication/settings.xml";

(:~ The replication settings: role (none until set), status enabled/disabled, whether the data
 : is in sync, whether this server was switched over to publisher, and the connection. :)
declare function replication:settings() as element(replication) {
  (db:get($tig:ADMIN, $replication:PATH)/replication,
   <replication role="none" status="disabled" in-sync="true" switchover="false"/>)[1]
};

declare %private %updating function replication:save($r as element(replication)) {
  db:put(tig:for-update($tig:ADMIN), document { $r }, $replication:PATH)
};

declare %private function replication:with($r as element(replication), $name as xs:string, $value as xs:string) as element(replication) {
  <replication>{$r/@*[local-name() != $name], attribute { $name } { $value }, $r/*}</replication>
};

(:~ The JMS vendors the server knows (configuration replication.vendors). :)
declare function replication:vendors() as element(vendor)* {
  for $i in root:configuration-settings()/root[@id = "replication"]/configurable[@id = "vendors"]/instance
  return <vendor vendor-name="{$i/@id}" default-port="{$i/property[@name = "default-port"]/@value}"
    installed="{($i/property[@name = "installed"]/@value, "false")[1]}"/>
};

(:~ Tries to reach the vendor's broker: the vendor must be installed and the host must accept a
 : connection on the port. :)
declare function replication:verify-connection($vendor as xs:string?, $host as xs:string?, $port as xs:integer,
    $user as xs:string?, $password as xs:string?) as xs:boolean {
  replication:vendors()[@vendor-name = $vendor]/@installed = "true"
  and %OPS%connect($host, $port, 3000)
};

declare function replication:verify-connection($vendor as xs:string?, $host as xs:string?, $port as xs:integer,
    $user as xs:string?, $password as xs:string?, $queue-manager as xs:string?) as xs:boolean {
  exists($queue-manager[. != ""]) and replication:verify-connection($vendor, $host, $port, $user, $password)
};

declare %updating function replication:set-replication-role($role as xs:string) {
  let $r := lower-case($role)
  return
    if (not($r = ("publisher", "subscriber", "standby"))) then tig:fail("server-replication-00001", "Unknown replication role: " || $role)
    else replication:save(replication:with(replication:settings(), "role", $r))
};

declare %updating function replication:configure-replication($configuration as element()) {
  let $s := replication:settings()
  return
    if (empty(replication:vendors()[@vendor-name = string($configuration/vendor)]))
    then tig:fail("server-replication-00002", "Unknown JMS vendor: " || $configuration/vendor)
    else replication:save(<replication>{$s/@*,
      <replication-configuration>{$configuration/*[normalize-space(.) != "" and . != "null"] ! element { local-name(.) } { string(.) }}</replication-configuration>
    }</replication>)
};

(:~ Enables replication (a role and a connection must be set); true. :)
declare %updating function replication:enable() {
  let $s := replication:settings()
  return
    if ($s/@role = "none") then tig:fail("server-replication-00003", "No replication role is set.")
    else if (empty($s/replication-configuration)) then tig:fail("server-replication-00004", "No replication connection is configured.")
    else (
      replication:save(replication:with(replication:with($s, "status", "enabled"), "enabled-at",
        j:now())),
      update:output(true())
    )
};

(:~ Disables replication; a subscriber or standby is then out of sync until a resync. :)
declare %updating function replication:disable() {
  let $s := replication:settings()
  let $d := replication:with($s, "status", "disabled")
  return (
    replication:save(if ($s/@status = "enabled" and $s/@role = ("subscriber", "standby"))
      then replication:with($d, "in-sync", "false") else $d),
    update:output(true())
  )
};

(:~ A standby takes over as publisher. :)
declare %updating function replication:switchover() {
  let $s := replication:settings()
  return
    if (not($s/@role = "standby")) then tig:fail("server-replication-00005", "Only a standby server can switch over to publisher.")
    else replication:save(replication:with(replication:with($s, "role", "publisher"), "switchover", "true"))
};

(:~ A subscriber or standby gets back in sync with its publisher. :)
declare %updating function replication:resync() {
  let $s := replication:settings()
  return
    if (not($s/@role = ("subscriber", "standby"))) then tig:fail("server-replication-00006", "Only a subscriber or standby server can resync.")
    else replication:save(replication:with($s, "in-sync", "true"))
};

(:~ The connection settings: one element whose children are the settings. :)
declare function replication:info() as element()? {
  let $s := replication:settings()
  where exists($s/replication-configuration/*)
  return <jms-configuration role="{$s/@role}">{string($s/@status)}{$s/replication-configuration/*}</jms-configuration>
};

declare function replication:status() as element(replication-status) {
  let $s := replication:settings()
  return <replication-status>{
    if ($s/@switchover = "true") then attribute note { "switchover" } else (),
    if ($s/@in-sync = "false") then attribute sync { "replication-not-in-sync" } else (),
    string($s/@status)
  }</replication-status>
};

declare function replication:role() as element(replication-role) {
  <replication-role>{string(replication:settings()/@role)}</replication-role>
};

(:~ Requests this server handled since replication was enabled. :)
declare function replication:message-count() as xs:integer {
  let $s := replication:settings()
  return
    if (not($s/@status = "enabled")) then 0
    else count(tig:read-log("trace", xs:date(substring($s/@enabled-at, 1, 10)))/tig:entry[@time >= $s/@enabled-at])
};

(:~ The broker this server replicates through, as relationship-data. :)
declare function replication:relationships() as element(relationships) {
  let $c := replication:settings()/replication-configuration
  return <relationships>{
    if (empty($c/host)) then () else
    <relationship-data name="{$c/vendor}"><tlserver>{string($c/host)}:{string($c/port)}</tlserver>
      <ipaddress>{%OPS%address(string($c/host))}</ipaddress>
      <port>{string($c/port)}</port><message-count>{replication:message-count()}</message-count></relationship-data>
  }</relationships>
};

declare function replication:metrics() as element(tig:metrics) {
  let $s := replication:settings()
  return <tig:metrics role="{$s/@role}">{string($s/@status)}{
    <tig:enabled-since><tig:value>{string($s/@enabled-at)}</tig:value></tig:enabled-since>,
    <tig:messages>{replication:message-count()}</tig:messages>,
    <tig:in-sync>{string($s/@in-sync)}</tig:in-sync>
  }</tig:metrics>
};

declare function replication:list-vendors() as element(tig:vendors) {
  <tig:vendors>{replication:vendors()[@installed = "true"] ! <tig:name>{string(@vendor-name)}</tig:name>}</tig:vendors>
};
""".replace("%NS%", REPLICATION).replace("%TIG%", TigModule.NAMESPACE).replace("%OPS%", OPS);

	/** The JMS module (prefix jms). */
	static final String JMS_MODULE = """
module namespace jms = "%NS%";
import module namespace replication = "%REPL%";

(:~ The JMS vendors: vendor-name, default-port and installed. :)
declare function jms:vendor-info() as element(vendor)* {
  replication:vendors()
};
""".replace("%NS%", JMS).replace("%REPL%", REPLICATION);

	private AdminOperations()
	{
	}

	/**
	 * Adds this area's other library modules (namespace URI -&gt; module text) to the server's.
	 */
	static void register(Map<String, String> modules)
	{
		modules.put(BACKUP, BACKUP_MODULE);
		modules.put(REPLICATION, REPLICATION_MODULE);
		modules.put(JMS, JMS_MODULE);
	}
}
