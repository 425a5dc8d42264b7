/*
 * Part of the stand-in for the database server (the real server cannot be had): the server
 * functions for the administration of adapters, data sources, path aliases, word lists, Java functions and stored procedures.
 */
package com.drabenix.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server functions for the administration of adapters, data sources, path aliases, word lists, Java functions and stored procedures.
 * <p>
 * State, in the admin database: adapters/ID.xml (tig:adapter-descriptor @id @kind: native, sql,
 * cache or misc; the initial adapters Native, JDBC, cache and Replication are made at the first
 * start), datasources/ID.xml (tig:datasource-descriptor @id @adapter, tig:description,
 * tig:instance-data holding the settings as the client sent them; the initial native data source
 * root), pathaliases/ID.xml (tig:pathalias-descriptor @id, tig:path, tig:description),
 * javafunctions/ID.xml (the function-descriptor as registered), procedures/NAME.xml
 * (tig:procedure @name, tig:query, tig:permissions with the procedure permissions
 * List_Procedure, Execute_Procedure, Update_Procedure, Drop_Procedure) and cacheservices/ID.xml
 * (tig:cache-services of a cache data source: tig:cache-service @name (Clark notation),
 * tig:description, the configuration as created). Word lists are created by a query that is not
 * an update, so they are kept as files (word-index) in the folder wordlists of the data folder.
 * <p>
 * The namespace of a data source is its id: a query that declares it and calls
 * list-tables-and-views or list-potential-primary-keys gets the SQL data source's module, one
 * importing xdms:data-sources:ID:cache gets the cache data source's module (see
 * {@link #dataSourceModules}). A query's web service imports are read by the wsdl module (see
 * {@link #serviceImports}).
 */
final class AdminSources
{
	private static final String J = "Q{java:com.drabenix.standin.AdminSourcesFunctions}";

	/** Function declarations of the 'root' module (prefix root) for this area. */
	static final String ROOT_FUNCTIONS = """
(: ----- adapters, data sources, path aliases, word lists, Java functions, stored procedures (AdminSources) ----- :)

declare %private function root:src-all($folder as xs:string) as element()* {
  db:get($tig:ADMIN, $folder || "/")/*
};

declare %private function root:src-text($e as element()?, $name as xs:string) as xs:string {
  string($e/*[local-name() = $name])
};

(: ----- adapters ----- :)

declare function root:adapter($id as xs:string?) as element(tig:adapter-descriptor)? {
  root:src-all("adapters")[@id = $id]
};

declare function root:read-adapter($id as xs:string?) as element(adapter-descriptor)? {
  for $a in root:adapter($id)
  return <adapter-descriptor>{
    <description>{string($a/tig:description)}</description>,
    for $e in $a/(tig:data-source-factory, tig:data-source-data-object, tig:collection-data-object)
    return element { local-name($e) } { string($e) }
  }</adapter-descriptor>
};

declare function root:list-adapters() as element(items) {
  <items>{ root:src-all("adapters") ! <item id="{@id}"/> }</items>
};

(:~ Removes adapters from the server; one that still has data sources stays. :)
declare %updating function root:undeploy-adapter($ids as xs:string*) {
  for $id in distinct-values($ids)
  let $a := root:adapter($id)
  let $ds := root:src-all("datasources")[@adapter = $id]/@id
  return
    if (empty($a)) then tig:fail("server-adapter-00001", "Adapter not found: " || $id)
    else if (exists($ds)) then tig:fail("server-adapter-00002", "Adapter " || $id || " still has data sources: " || string-join($ds, ", "))
    else db:delete(tig:for-update($tig:ADMIN), db:path($a))
};

(: ----- data sources ----- :)

declare function root:datasource($id as xs:string?) as element(tig:datasource-descriptor)? {
  root:src-all("datasources")[@id = $id]
};

declare %private function root:src-kind($adapter as xs:string?) as xs:string {
  string(root:adapter($adapter)/@kind)
};

declare %private function root:src-instance($data as item()?) as element()? {
  ($data/descendant-or-self::*[local-name() = "instance-data"])[1]
};

(:~ What is wrong with the settings of a data source of this kind, empty if nothing. :)
declare %private function root:src-problem($kind as xs:string, $i as element()) as xs:string? {
  if ($kind = ("native", "cache")) then
    let $loc := root:src-text($i, "database-location")
    return
      if (not(starts-with($loc, "admin://path-aliases/"))) then "The database location must be admin://path-aliases/ALIAS: " || $loc
      else if (empty(root:pathalias(substring-after($loc, "admin://path-aliases/")))) then "Path alias not found: " || substring-after($loc, "admin://path-aliases/")
      else if (not(root:src-text($i, "compression") castable as xs:integer)) then "The compression must be a number."
      else ()
  else if ($kind = "sql") then
    if (not(root:src-text($i, "database-type") = ("oracle", "sqlserver", "db2", "mysql"))) then "Unknown database type: " || root:src-text($i, "database-type")
    else if (root:src-text($i, "database-instance-name") = "") then "The database instance name is missing."
    else
      let $bad := ("database-port", "minimum-connections", "maximum-connections", "inactivity-timeout")[not(root:src-text($i, .) castable as xs:integer)]
      return if (exists($bad)) then "Not a number: " || string-join($bad, ", ") else ()
  else ()
};

declare %private function root:src-check($id as xs:string?, $adapter as xs:string?, $i as element()?) as xs:string* {
  if (empty(root:adapter($adapter))) then ("server-adapter-00001", "Adapter not found: " || $adapter)
  else if (empty($i)) then ("server-datasource-00004", "No instance-data for data source " || $id)
  else
    let $p := root:src-problem(root:src-kind($adapter), $i)
    return if (exists($p)) then ("server-datasource-00005", $p) else ()
};

declare %updating function root:create-datasource($id as xs:string?, $adapter as xs:string?,
    $description as xs:string?, $data as item()?) {
  let $i := root:src-instance($data)
  let $e := root:src-check($id, $adapter, $i)
  return
    if (not(root:valid-name($id))) then tig:fail("server-datasource-00001", "Invalid data source name: " || $id)
    else if (exists(root:datasource($id))) then tig:fail("server-datasource-00002", "Data source already exists: " || $id)
    else if (exists($e)) then tig:fail($e)
    else db:put(tig:for-update($tig:ADMIN), document {
      <tig:datasource-descriptor id="{$id}" adapter="{$adapter}" created="{current-dateTime()}" owner="{tig:current-user()}">
        <tig:description>{$description}</tig:description>
        <tig:instance-data>{$i/*}</tig:instance-data>
      </tig:datasource-descriptor>
    }, "datasources/" || $id || ".xml")
};

declare %updating function root:update-datasource($id as xs:string?, $adapter as xs:string?,
    $description as xs:string?, $data as item()?) {
  let $d := root:datasource($id)
  let $i := root:src-instance($data)
  let $e := root:src-check($id, $adapter, $i)
  return
    if (empty($d)) then tig:fail("server-datasource-00003", "Data source not found: " || $id)
    else if ($d/@adapter != $adapter) then tig:fail("server-datasource-00003", "Data source " || $id || " belongs to adapter " || $d/@adapter)
    else if (exists($e)) then tig:fail($e)
    else db:put(tig:for-update($tig:ADMIN), document {
      copy $c := $d modify (
        replace value of node $c/tig:description with string($description),
        replace node $c/tig:instance-data with <tig:instance-data>{$i/*}</tig:instance-data>
      ) return $c
    }, db:path($d))
};

(:~ Removes a data source that no collection uses. :)
declare %updating function root:delete-datasource($id as xs:string?, $adapter as xs:string?) {
  let $d := root:datasource($id)
  let $c := tig:list-collections()/tig:collection-descriptor[tig:datasource/@name = $id]
  return
    if (empty($d) or ($d/@adapter != $adapter)) then tig:fail("server-datasource-00003", "Data source not found: " || $adapter || "/" || $id)
    else if (exists($c)) then tig:fail("server-datasource-00006", "Data source " || $id || " is used by collections: "
      || string-join($c ! ("tig:///" || @parent-database || "/" || tig:name), ", "))
    else (
      db:delete(tig:for-update($tig:ADMIN), db:path($d)),
      for $s in root:src-all("cacheservices")[@datasource = $id] return db:delete(tig:for-update($tig:ADMIN), db:path($s))
    )
};

(:~ The data source as the client reads it: the settings element is named by the adapter's kind. :)
declare function root:read-datasource($id as xs:string?) as element(datasource-descriptor)? {
  for $d in root:datasource($id)
  let $kind := root:src-kind($d/@adapter)
  return <datasource-descriptor>{
    <description>{string($d/tig:description)}</description>,
    element { if ($kind = "native") then "tlx-instance-data" else if ($kind = "sql") then "sql-instance-data"
      else if ($kind = "cache") then "cache-instance-data" else "instance-data" } {
      for $e in $d/tig:instance-data/* return element { local-name($e) } { $e/@*, $e/node() }
    },
    <dependent-collections>{
      for $c in tig:list-collections()/tig:collection-descriptor[tig:datasource/@name = $id]
      return <collection uri="tlif://{$c/@parent-database}/{$c/tig:name}"/>
    }</dependent-collections>
  }</datasource-descriptor>
};

declare function root:list-datasources($adapter as xs:string?) as element(datasources) {
  <datasources>{
    for $d in root:src-all("datasources")[empty($adapter) or @adapter = $adapter]
    return <ds id="{$d/@id}" adapter="{$d/@adapter}" is-sql="{root:src-kind($d/@adapter) = 'sql'}"/>
  }</datasources>
};

(:~ The data source of a kind; an error if there is none. :)
declare %private function root:src-of-kind($id as xs:string, $kind as xs:string) as element(tig:datasource-descriptor) {
  let $d := root:datasource($id)
  return
    if (exists($d) and root:src-kind($d/@adapter) = $kind) then $d
    else error(QName("http://drabenix.com/namespaces/tig", "tig:server-datasource-00003"), "No " || $kind || " data source " || $id)
};

(:~ ns:list-tables-and-views of an SQL data source: its database's tables and views. :)
declare function root:sql-tables($id as xs:string) as element(table-and-view-names) {
  let $i := root:src-of-kind($id, "sql")/tig:instance-data
  return parse-xml(%J%sqlTables(root:src-text($i, "database-type"), root:src-text($i, "database-host"),
    root:src-text($i, "database-port"), root:src-text($i, "database-instance-name"), root:src-text($i, "user-name"),
    root:src-text($i, "password")))/*
};

(:~ ns:list-potential-primary-keys of an SQL data source: the columns of a table, marked when
 : they are in its primary key. :)
declare function root:sql-columns($id as xs:string, $schema as xs:string?, $table as xs:string) as element(potential-primary-key-columns) {
  let $i := root:src-of-kind($id, "sql")/tig:instance-data
  return parse-xml(%J%sqlColumns(root:src-text($i, "database-type"), root:src-text($i, "database-host"),
    root:src-text($i, "database-port"), root:src-text($i, "database-instance-name"), root:src-text($i, "user-name"),
    root:src-text($i, "password"), $schema, $table))/*
};

(: ----- cache services of a cache data source ----- :)

declare %private function root:src-services($id as xs:string) as element(tig:cache-service)* {
  root:src-all("cacheservices")[@datasource = $id]/tig:cache-service
};

declare %private function root:src-service-name($service as element()) as xs:string {
  let $q := resolve-QName(string($service/@name), $service)
  return "{" || namespace-uri-from-QName($q) || "}" || local-name-from-QName($q)
};

declare function root:list-cached-services($id as xs:string) as element(cache-service-descriptor)* {
  for $s in root:src-services(root:src-of-kind($id, "cache")/@id)
  let $svc := $s/*:configuration/*:service
  return <cache-service-descriptor>
    <description>{string($s/tig:description)}</description>
    <configuration><service name="{$s/@name}" function="{$svc/@function}">{
      for $a in $svc/*:argument return <argument name="{$a/@name}" type="{$a/@type}"/>
    }</service></configuration>
  </cache-service-descriptor>
};

declare %updating function root:create-cache-service($id as xs:string, $configuration as element(),
    $description as xs:string?) {
  let $d := root:src-of-kind($id, "cache")
  let $svc := $configuration/*:service
  let $name := try { root:src-service-name($svc) } catch * { () }
  return
    if (count($svc) != 1 or empty($name)) then tig:fail("server-cache-00001", "The service needs a name in a declared namespace.")
    else if (string($svc/@function) = "") then tig:fail("server-cache-00001", "The service " || $name || " needs a function.")
    else if ($name = root:src-services($d/@id)/@name) then tig:fail("server-cache-00002", "Cache service already exists: " || $name)
    else db:put(tig:for-update($tig:ADMIN), document {
      <tig:cache-services datasource="{$id}">{
        root:src-services($id),
        <tig:cache-service name="{$name}" created="{current-dateTime()}">
          <tig:description>{$description}</tig:description>{$configuration}</tig:cache-service>
      }</tig:cache-services>
    }, "cacheservices/" || $id || ".xml")
};

declare %updating function root:drop-cache-service($id as xs:string, $name as xs:QName) {
  let $all := root:src-services(root:src-of-kind($id, "cache")/@id)
  let $n := "{" || namespace-uri-from-QName($name) || "}" || local-name-from-QName($name)
  return
    if (empty($all[@name = $n])) then tig:fail("server-cache-00003", "Cache service not found: " || $n)
    else db:put(tig:for-update($tig:ADMIN), document {
      <tig:cache-services datasource="{$id}">{ $all[@name != $n] }</tig:cache-services>
    }, "cacheservices/" || $id || ".xml")
};

(: ----- path aliases ----- :)

declare function root:pathalias($id as xs:string?) as element(tig:pathalias-descriptor)? {
  root:src-all("pathaliases")[@id = $id]
};

declare %updating function root:create-path-alias($id as xs:string?, $path as xs:string?) {
  if (not(root:valid-name($id))) then tig:fail("server-pathalias-00001", "Invalid path alias name: " || $id)
  else if (exists(root:pathalias($id))) then tig:fail("server-pathalias-00002", "Path alias already exists: " || $id)
  else if (string($path) = "") then tig:fail("server-pathalias-00004", "The path alias " || $id || " needs a path.")
  else db:put(tig:for-update($tig:ADMIN), document {
    <tig:pathalias-descriptor id="{$id}"><tig:path>{$path}</tig:path><tig:description/></tig:pathalias-descriptor>
  }, "pathaliases/" || $id || ".xml")
};

declare %updating function root:update-path-alias($id as xs:string?, $path as xs:string?) {
  let $p := root:pathalias($id)
  return
    if (empty($p)) then tig:fail("server-pathalias-00003", "Path alias not found: " || $id)
    else if (string($path) = "") then tig:fail("server-pathalias-00004", "The path alias " || $id || " needs a path.")
    else db:put(tig:for-update($tig:ADMIN), document {
      copy $c := $p modify replace value of node $c/tig:path with $path return $c
    }, db:path($p))
};

(:~ Removes a path alias that no data source stores its data at. :)
declare %updating function root:delete-path-alias($id as xs:string?) {
  let $p := root:pathalias($id)
  let $ds := root:src-all("datasources")[tig:instance-data/*[local-name() = "database-location"] = "admin://path-aliases/" || $id]/@id
  return
    if (empty($p)) then tig:fail("server-pathalias-00003", "Path alias not found: " || $id)
    else if (exists($ds)) then tig:fail("server-pathalias-00005", "Path alias " || $id || " is used by data sources: " || string-join($ds, ", "))
    else db:delete(tig:for-update($tig:ADMIN), db:path($p))
};

declare function root:read-path-alias($id as xs:string?) as element(pathalias-descriptor)? {
  for $p in root:pathalias($id)
  return <pathalias-descriptor><path>{string($p/tig:path)}</path><description>{string($p/tig:description)}</description></pathalias-descriptor>
};

declare function root:list-path-aliases() as element(pathaliases) {
  <pathaliases>{ root:src-all("pathaliases") ! <pathalias id="{@id}"/> }</pathaliases>
};

(: ----- word lists (files in the folder wordlists of the data folder) ----- :)

declare %private function root:src-wordlist-dir() as xs:string {
  file:parent(db:option("dbpath")) || "wordlists" || file:dir-separator()
};

declare %private function root:src-wordlists() as element()* {
  let $dir := root:src-wordlist-dir()
  return if (not(file:is-dir($dir))) then () else
    for $f in file:list($dir, false(), "*.xml")
    return parse-xml(file:read-text($dir || $f))/*
};

(:~ Creates a word list from its word-index; true. Not an update: the queries call it inside an
 : element constructor. :)
declare function root:create-word-list($list as item()) as xs:boolean {
  let $w := ($list/descendant-or-self::*[local-name() = "word-index"])[1]
  let $name := root:src-text($w, "name")
  return
    if (empty($w)) then tig:fail("server-wordlist-00001", "Not a word-index.")
    else if (not(root:valid-name($name))) then tig:fail("server-wordlist-00002", "Invalid word list name: " || $name)
    else if ($name = root:list-word-lists()) then tig:fail("server-wordlist-00003", "Word list already exists: " || $name)
    else (
      file:create-dir(root:src-wordlist-dir()),
      file:write(root:src-wordlist-dir() || encode-for-uri($name) || ".xml", $w),
      true()
    )
};

declare function root:list-word-lists() as xs:string* {
  root:src-wordlists() ! root:src-text(., "name")
};

declare function root:read-word-list($id as xs:string?) as element()? {
  root:src-wordlists()[root:src-text(., "name") = $id][1]
};

(: ----- Java functions ----- :)

declare %updating function root:register-java-function($descriptor as item()) {
  let $d := ($descriptor/descendant-or-self::*[local-name() = "function-descriptor"])[1]
  let $id := string($d/@id)
  return
    if (empty($d)) then tig:fail("server-function-00001", "Not a function-descriptor.")
    else if (not(root:valid-name($id))) then tig:fail("server-function-00001", "Invalid function descriptor id: " || $id)
    else if (exists(root:src-all("javafunctions")[@id = $id])) then tig:fail("server-function-00002", "Java functions already registered with id " || $id)
    else if (empty($d/*:function[@name != "" and @class != ""])) then tig:fail("server-function-00001", "No function with a name and class in " || $id)
    else db:put(tig:for-update($tig:ADMIN), document { $d }, "javafunctions/" || $id || ".xml")
};

declare %updating function root:unregister-java-functions($ids as xs:string*) {
  for $id in distinct-values($ids)
  let $d := root:src-all("javafunctions")[@id = $id]
  return
    if (empty($d)) then tig:fail("server-function-00003", "No Java functions registered with id " || $id)
    else db:delete(tig:for-update($tig:ADMIN), db:path($d))
};

(:~ The registered Java functions: function with @descriptor-id, @name (with the prefix of the
 : descriptor's target namespace, declared on it), @class, @method, @returns, description and
 : arguments/argument (@name, @type, @mode). :)
declare function root:list-java-functions() as element(functions) {
  <functions>{
    for $d in root:src-all("javafunctions"), $f in $d/*:function
    let $tns := string($d/@targetNamespace)
    let $prefix := if ($d/@id castable as xs:NCName) then string($d/@id) else "jf"
    let $name := string(($f/@bound-name, $f/@name)[1])
    return element function {
      if ($tns != "") then namespace { $prefix } { $tns } else (),
      attribute descriptor-id { $d/@id },
      attribute name { if ($tns != "") then $prefix || ":" || $name else $name },
      attribute class { string-join(($f/@package[. != ""], $f/@class), ".") },
      attribute method { $f/@name },
      attribute returns { $f/*:java/@return },
      <description>{string($f/*:documentation)}</description>,
      <arguments>{ for $a in $f/*:java/*:arg return <argument>{$a/@name, $a/@type, $a/@mode}</argument> }</arguments>
    }
  }</functions>
};

(: ----- stored procedures ----- :)

declare function root:procedure($name as xs:string?) as element(tig:procedure)? {
  root:src-all("procedures")[@name = $name]
};

(:~ Stores a procedure (again: its text is replaced, its permissions stay). :)
declare %updating function root:save-procedure($name as xs:string?, $query as xs:string?) {
  let $old := root:procedure($name)
  return
    if (not(root:valid-name($name))) then tig:fail("server-procedure-00001", "Invalid procedure name: " || $name)
    else if (normalize-space($query) = "") then tig:fail("server-procedure-00002", "The procedure " || $name || " has no query.")
    else db:put(tig:for-update($tig:ADMIN), document {
      <tig:procedure name="{$name}" saved="{current-dateTime()}" owner="{tig:current-user()}">
        <tig:query>{$query}</tig:query>
        {($old/tig:permissions, tig:default-permissions(("List_Procedure", "Execute_Procedure", "Update_Procedure", "Drop_Procedure")))[1]}
      </tig:procedure>
    }, "procedures/" || $name || ".xml")
};

declare %updating function root:delete-procedure($name as xs:string?) {
  let $p := root:procedure($name)
  return
    if (empty($p)) then tig:fail("server-procedure-00003", "Procedure not found: " || $name)
    else (db:delete(tig:for-update($tig:ADMIN), db:path($p)), update:output("Procedure " || $name || " deleted"))
};

(:~ The procedures as functions: the external variables of a procedure's query are its
 : arguments, its first comment its description. :)
declare function root:list-procedures() as element(functions) {
  <functions>{
    for $p in root:src-all("procedures")
    let $q := string($p/tig:query)
    return <function name="{$p/@name}" returns="item()*">
      <description>{normalize-space(replace(substring-before(substring-after($q, "(:"), ":)"), "^~", ""))}</description>
      <arguments>{
        for $m in analyze-string($q, "declare\\s+variable\\s+\\$([^\\s;:=]+)(\\s+as\\s+([^;=]+?))?\\s+external")/fn:match
        return <argument name="{$m/fn:group[@nr = 1]}" type="{normalize-space(($m//fn:group[@nr = 3], 'item()*')[1])}"/>
      }</arguments>
    </function>
  }</functions>
};

(:~ Each procedure's grants by group, named as database permissions: List_Procedure as
 : Read_Database, Execute_Procedure as Create_Collection, Update_Procedure as Update_Database,
 : Drop_Procedure as Delete_Database. :)
declare function root:list-procedure-permissions() as element(procedures) {
  let $names := map { "List_Procedure": "Read_Database", "Execute_Procedure": "Create_Collection",
    "Update_Procedure": "Update_Database", "Drop_Procedure": "Delete_Database" }
  return <procedures>{
    for $p in root:src-all("procedures")
    return <procedure name="{$p/@name}">{
      for $g in distinct-values($p/tig:permissions/tig:grant/tig:group)
      return <group name="{$g}">{
        for $k in map:keys($names)
        return <permission name="{$names($k)}" isActive="{$p/tig:permissions/tig:grant[@permissionName = $k]/tig:group = $g}"/>
      }</group>
    }</procedure>
  }</procedures>
};
""".replace("%J%", J);

	/**
	 * Run once when the data folder is new: the initial adapters, the path alias root (the data
	 * folder) and the native data source root that collections use by default.
	 */
	static final String FIRST_START = """
let $a := tig:for-update($tig:ADMIN)
let $now := current-dateTime()
return (
  for $x in (["Native", "native", "Native XML storage", "com.drabenix.standin.Engine",
      "com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData", "com.drabenix.server.dataobjects.tlx.TLXStorageData"],
    ["JDBC", "sql", "Relational databases reached through JDBC", "java.sql.DriverManager",
      "com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData", "com.drabenix.server.dataobjects.sql.SQLStorageData"],
    ["cache", "cache", "Cached results of queries and services", "com.drabenix.standin.Engine",
      "com.drabenix.server.dataobjects.cache.CacheDataSourceInstanceData", "com.drabenix.server.dataobjects.cache.CacheStorageData"],
    ["Replication", "misc", "Replication through a message service", "", "com.drabenix.server.dataobjects.DataSourceInstanceData", ()])
  return db:put($a, document {
    <tig:adapter-descriptor id="{$x(1)}" kind="{$x(2)}" created="{$now}">
      <tig:description>{$x(3)}</tig:description>
      <tig:data-source-factory>{$x(4)}</tig:data-source-factory>
      <tig:data-source-data-object>{$x(5)}</tig:data-source-data-object>
      {$x(6) ! <tig:collection-data-object>{.}</tig:collection-data-object>}
    </tig:adapter-descriptor>
  }, "adapters/" || $x(1) || ".xml"),
  db:put($a, document {
    <tig:pathalias-descriptor id="root"><tig:path>{file:parent(db:option("dbpath"))}</tig:path>
      <tig:description>The server's data folder</tig:description></tig:pathalias-descriptor>
  }, "pathaliases/root.xml"),
  db:put($a, document {
    <tig:datasource-descriptor id="root" adapter="Native" created="{$now}">
      <tig:description>The server's own storage</tig:description>
      <tig:instance-data><compression>0</compression><database-location>admin://path-aliases/root</database-location></tig:instance-data>
    </tig:datasource-descriptor>
  }, "datasources/root.xml")
)
""";

	/** Module files made for data source namespaces, by folder and namespace URI. */
	private static final Map<String, File> DATA_SOURCE_MODULES = new ConcurrentHashMap<>();

	private static final Pattern CACHE_IMPORT = Pattern
			.compile("import\\s+module\\s+namespace\\s+[\\w.-]+\\s*=\\s*(\"([^\"]|\"\")*\"|'([^']|'')*')");

	private static final Pattern NAMESPACE_DECL = Pattern
			.compile("declare\\s+namespace\\s+([\\w.-]+)\\s*=\\s*(\"([^\"]|\"\")*\"|'([^']|'')*')");

	private AdminSources()
	{
	}

	/**
	 * Adds this area's other library modules (namespace URI -&gt; module text) to the server's.
	 */
	static void register(Map<String, String> modules)
	{
		modules.put(WSDL, WSDL_MODULE);
	}

	/** The module describing the operations of the web services a query imports. */
	static final String WSDL = "xdms:modules:wsdl";

	private static final String WSDL_MODULE = """
module namespace wsdl = "%URI%";
declare namespace w = "http://schemas.xmlsoap.org/wsdl/";

declare %private function wsdl:local($name as xs:string?) as xs:string {
  replace(string($name), "^.*:", "")
};

(:~ The operations of the web services imported by "import service namespace PREFIX = 'WSDL'
 : [operation NAME] [port NAME]" (a map with prefix, uri, operation and port each), as functions:
 : function @name (PREFIX:operation) @returns, description, arguments/argument @name @type (the
 : parts of the input message). :)
declare function wsdl:describe-in-scope-operations($services as map(*)*) as element(functions) {
  <functions>{
    for $s in $services
    let $d := doc($s?uri)/w:definitions
    let $ports := $d/w:service/w:port[string($s?port) = "" or @name = $s?port]
    let $bindings := $d/w:binding[@name = $ports/@binding ! wsdl:local(.)]
    for $op in $d/w:portType[@name = $bindings/@type ! wsdl:local(.)]/w:operation[string($s?operation) = "" or @name = $s?operation]
    let $in := $d/w:message[@name = wsdl:local($op/w:input/@message)]
    let $out := $d/w:message[@name = wsdl:local($op/w:output/@message)]
    return <function name="{$s?prefix}:{$op/@name}" returns="{($out/w:part/(@element, @type))[1]}">
      <description>{normalize-space($op/w:documentation)}</description>
      <arguments>{ for $p in $in/w:part return <argument name="{$p/@name}" type="{($p/@type, $p/@element)[1]}"/> }</arguments>
    </function>
  }</functions>
};
""".replace("%URI%", WSDL);

	private static final Pattern SERVICE_IMPORT = Pattern.compile("import\\s+service\\s+namespace\\s+([\\w.-]+)\\s*=\\s*"
			+ "(\"([^\"]|\"\")*\"|'([^']|'')*')(\\s+operation\\s+([\\w.:-]+))?(\\s+port\\s+([\\w.:-]+))?\\s*;");

	/**
	 * The query with its web service imports ("import service namespace PREFIX = 'WSDL' [operation
	 * NAME] [port NAME];") replaced by the import of the wsdl module, the services passed to the
	 * calls of wsdl:describe-in-scope-operations().
	 */
	static String serviceImports(String query)
	{
		Matcher m = SERVICE_IMPORT.matcher(query);
		StringBuilder text = new StringBuilder();
		StringBuilder services = new StringBuilder();
		while (m.find())
		{
			boolean first = services.length() == 0;
			services.append(first ? "" : ", ").append("map { 'prefix': ").append(quote(m.group(1)))
					.append(", 'uri': ").append(quote(literal(m.group(2)))).append(", 'operation': ")
					.append(quote(m.group(6) == null ? "" : m.group(6))).append(", 'port': ")
					.append(quote(m.group(8) == null ? "" : m.group(8))).append(" }");
			m.appendReplacement(text, first ? Matcher.quoteReplacement(
					"import module namespace wsdl = " + quote(WSDL) + ";") : "");
		}
		if (services.length() == 0)
			return query;
		m.appendTail(text);
		return text.toString().replace("wsdl:describe-in-scope-operations()",
				"wsdl:describe-in-scope-operations((" + services + "))");
	}

	/**
	 * The modules of data source namespaces a query uses (namespace URI -&gt; module file, written
	 * into the folder on first use): xdms:data-sources:ID:cache when imported, and the namespace
	 * ID of an SQL data source when the query declares it and calls list-tables-and-views or
	 * list-potential-primary-keys in it. Whether ID names such a data source is checked when the
	 * functions run.
	 */
	static Map<String, File> dataSourceModules(String query, File folder)
	{
		Map<String, File> result = new LinkedHashMap<>();
		if (query.indexOf("xdms:data-sources:") >= 0)
		{
			Matcher m = CACHE_IMPORT.matcher(query);
			while (m.find())
			{
				String uri = literal(m.group(1));
				if (uri.startsWith("xdms:data-sources:") && uri.endsWith(":cache")
						&& uri.length() > "xdms:data-sources::cache".length())
					result.put(uri, moduleFile(folder, uri, cacheModule(uri,
							uri.substring("xdms:data-sources:".length(), uri.length() - ":cache".length()))));
			}
		}
		if (query.indexOf(":list-tables-and-views") >= 0 || query.indexOf(":list-potential-primary-keys") >= 0)
		{
			Matcher m = NAMESPACE_DECL.matcher(query);
			while (m.find())
			{
				String prefix = m.group(1);
				String uri = literal(m.group(2));
				if (!ServerModules.MODULES.containsKey(uri) && (query.contains(prefix + ":list-tables-and-views")
						|| query.contains(prefix + ":list-potential-primary-keys")))
					result.put(uri, moduleFile(folder, uri, sqlModule(uri)));
			}
		}
		return result;
	}

	/** The value of a string literal (doubled delimiters undone, the predefined entities expanded). */
	private static String literal(String quoted)
	{
		char q = quoted.charAt(0);
		return quoted.substring(1, quoted.length() - 1).replace("" + q + q, "" + q).replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** A string literal of the value. */
	private static String quote(String value)
	{
		return "\"" + value.replace("&", "&amp;").replace("\"", "\"\"") + "\"";
	}

	private static String cacheModule(String uri, String id)
	{
		return "module namespace cache = " + quote(uri) + ";\n"
				+ "import module namespace root = \"" + ServerModules.ROOT + "\";\n"
				+ "(:~ The cache data source of this module. :)\n"
				+ "declare variable $cache:source as xs:string := " + quote(id) + ";\n"
				+ "(:~ The data source's cache services: cache-service-descriptor each. :)\n"
				+ "declare function cache:list-cached-services() as element()* {\n"
				+ "  root:list-cached-services($cache:source)\n"
				+ "};\n"
				+ "(:~ Creates a cache service from its configuration. :)\n"
				+ "declare %updating function cache:create-service($configuration as element(), $description as xs:string?) {\n"
				+ "  root:create-cache-service($cache:source, $configuration, $description)\n"
				+ "};\n"
				+ "(:~ Drops the cache service of this name. :)\n"
				+ "declare %updating function cache:drop-service($name as xs:QName) {\n"
				+ "  root:drop-cache-service($cache:source, $name)\n"
				+ "};\n"
				+ "(:~ Fills a cache collection (tig:///DB/COLL) of the data source from its source. :)\n"
				+ "declare %updating function cache:refresh($uri as xs:string) {\n"
				+ "  root:cache-refresh($uri)\n"
				+ "};\n"
				+ "(:~ The population runs of a cache collection: the newest, or all. :)\n"
				+ "declare function cache:list-cache-population-status($uri as xs:string, $all as xs:boolean) as element()? {\n"
				+ "  root:cache-population-status($uri, $all)\n"
				+ "};\n";
	}

	private static String sqlModule(String uri)
	{
		return "module namespace ns = " + quote(uri) + ";\n"
				+ "import module namespace root = \"" + ServerModules.ROOT + "\";\n"
				+ "(:~ The tables and views of the SQL data source's database. :)\n"
				+ "declare function ns:list-tables-and-views() as element() {\n"
				+ "  root:sql-tables(" + quote(uri) + ")\n"
				+ "};\n"
				+ "(:~ The columns of a table, each marked whether it is in the primary key. :)\n"
				+ "declare function ns:list-potential-primary-keys($schema as xs:string?, $table as xs:string) as element() {\n"
				+ "  root:sql-columns(" + quote(uri) + ", $schema, $table)\n"
				+ "};\n";
	}

	private static synchronized File moduleFile(File folder, String uri, String text)
	{
		String key = folder.getAbsolutePath() + "\u0000" + uri;
		File f = DATA_SOURCE_MODULES.get(key);
		if (f == null)
		{
			f = new File(folder, "datasource" + (DATA_SOURCE_MODULES.size() + 1) + "-"
					+ Integer.toHexString(uri.hashCode()) + ".xqm");
			try
			{
				Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException ex)
			{
				throw new java.io.UncheckedIOException(ex);
			}
			DATA_SOURCE_MODULES.put(key, f);
		}
		return f;
	}
}
