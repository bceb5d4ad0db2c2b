' Prints the requirement fields of a Quality Center project, their list values and the releases with their cycles.
' Every requirement type is listed.
' Usage:  cscript getQCRequirementFields.vbs <url> <user> <password> <domain> <project> <type>
' Output: <fields><field ColumnName=.. ColumnType=.. EditStyle=.. UserLabel=.. IsHistory=.. IsMultiValue=..
'         IsRequired=.. SupportsHistory=..><value>ITEM</value>...</field>...
'         <releases><release ID=.. Name=..><cycle ID=.. Name=../>...</release>...</releases></fields>,
'         or <error>MESSAGE</error> on failure.
Option Explicit
On Error Resume Next

Const REQUIREMENT_ENTITY = 1 ' entity type of requirements in the customization types
Const ALL_TYPES = True

Dim td, xml
If WScript.Arguments.Count < 6 Then Fail "Usage: getQCRequirementFields.vbs url user password domain project type"
Set td = ConnectProject(WScript.Arguments(0), WScript.Arguments(1), WScript.Arguments(2), WScript.Arguments(3), WScript.Arguments(4))
If Not RequirementTypes(td).Exists(WScript.Arguments(5)) Then
    Fail "Unknown requirement type " & WScript.Arguments(5) & " in project " & WScript.Arguments(4)
End If
xml = FieldsXml(td, "REQ")
td.Disconnect
td.Logout
td.ReleaseConnection
WScript.Echo xml
WScript.Quit 0


' Logs the user in and opens the project of the domain.
Function ConnectProject(url, user, password, domain, project)
    On Error Resume Next
    Dim connection
    Set connection = Login(url, user, password)
    connection.Connect domain, project
    Check "Could not open project " & project & " of domain " & domain
    Set ConnectProject = connection
End Function

' The requirement types of the open project (Quality Center 10 and later).
Function RequirementTypes(connection)
    On Error Resume Next
    Dim reqType, names
    Set names = CreateObject("Scripting.Dictionary")
    For Each reqType In connection.Customization.Types.GetEntityCustomizationTypes(REQUIREMENT_ENTITY)
        If ALL_TYPES Or (reqType.Name <> "Folder" And reqType.Name <> "Group") Then
            names.Add reqType.Name, reqType.Name
        End If
    Next
    Check "Could not read the requirement types"
    Set RequirementTypes = names
End Function

' The active fields of a table with the items of their lists, then the releases with their cycles.
Function FieldsXml(connection, table)
    On Error Resume Next
    Dim customization, field, list, release, cycle, xml
    Set customization = connection.Customization
    customization.Load
    Check "Could not load the project customization"
    xml = "<fields>"
    For Each field In customization.Fields.Fields(table)
        If field.IsActive Then
            ' Flags print as CInt of the Boolean: -1 for True, 0 for False. Memo columns keep no history.
            xml = xml & "<field ColumnName=""" & Escape(field.ColumnName) _
                & """ ColumnType=""" & Escape(field.ColumnType) _
                & """ EditStyle=""" & Escape(field.EditStyle) _
                & """ UserLabel=""" & Escape(field.UserLabel) _
                & """ IsHistory=""" & CInt(field.IsHistory) _
                & """ IsMultiValue=""" & CInt(field.IsMultiValue) _
                & """ IsRequired=""" & CInt(field.IsRequired) _
                & """ SupportsHistory=""" & CInt(LCase(field.ColumnType) <> "memo") & """>"
            Set list = Nothing
            Set list = field.List
            Err.Clear
            If Not list Is Nothing Then xml = xml & ListItems(list.RootNode)
            xml = xml & "</field>"
        End If
    Next
    Check "Could not read the fields of " & table
    xml = xml & "<releases>"
    For Each release In connection.ReleaseFactory.NewList("")
        xml = xml & "<release ID=""" & release.ID & """ Name=""" & Escape(release.Name) & """>"
        For Each cycle In release.CycleFactory.NewList("")
            xml = xml & "<cycle ID=""" & cycle.ID & """ Name=""" & Escape(cycle.Name) & """/>"
        Next
        xml = xml & "</release>"
    Next
    ' Servers without releases have no release factory: the list stays empty.
    Err.Clear
    FieldsXml = xml & "</releases></fields>"
End Function

' The items below a list node, depth first.
Function ListItems(node)
    Dim child, xml
    For Each child In node.Children
        xml = xml & "<value>" & Escape(child.Name) & "</value>" & ListItems(child)
    Next
    ListItems = xml
End Function

' Opens a connection to the server and logs the user in.
Function Login(url, user, password)
    On Error Resume Next
    Dim connection
    Set connection = CreateObject("TDApiOle80.TDConnection")
    Check "Could not create the Quality Center connection (is the Quality Center client installed?)"
    connection.InitConnectionEx url
    Check "Could not connect to " & url
    connection.Login user, password
    Check "Could not log in as " & user
    Set Login = connection
End Function

' Ends the script with an error element when the last call failed.
Sub Check(message)
    If Err.Number <> 0 Then
        Fail message & ": " & Err.Description
    End If
End Sub

Sub Fail(message)
    WScript.Echo "<error>" & Escape(message) & "</error>"
    WScript.Quit 0
End Sub

Function Escape(text)
    Escape = Replace(Replace(Replace(Replace(CStr(text), "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), """", "&quot;")
End Function
