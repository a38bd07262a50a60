__NSDECL__
for $x in (collection("v.SyneNia")/__DOCTYPE__, collection("SyneNia")/__DOCTYPE__[@revision])
where $x/@checkpoint != ""
return <checkpoint label="{$x/@checkpoint}"/>
