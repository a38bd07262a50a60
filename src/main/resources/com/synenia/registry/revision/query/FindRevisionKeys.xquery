__NSDECL__
declare namespace v = "http://namespaces.SyneNia.com/Schema/jaxr/versioning";
for $x in (collection("v.SyneNia")/__DOCTYPE__, collection("SyneNia")/__DOCTYPE__[@revision])
order by string($x/cs:key)
return <revision>
	<key>{string($x/cs:key)}</key>
	<minRE>{string($x/cs:minorVersion)}</minRE>
	<minRO>{string($x/cs:instanceSlots/v:MinorVersion)}</minRO>
	<namespace>{namespace-uri($x)}</namespace>
	<type>{local-name($x)}</type>
</revision>
